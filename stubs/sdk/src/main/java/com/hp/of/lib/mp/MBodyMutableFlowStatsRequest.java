// Stand-in of the controller SDK type MBodyMutableFlowStatsRequest, written from the program's calls.
package com.hp.of.lib.mp;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;

/** Body of a FLOW request: the table (default ALL) and the match (default empty) of the flows asked for. */
public class MBodyMutableFlowStatsRequest extends MultipartBody {
    private TableId tableId = TableId.ALL;
    private Match match;

    public MBodyMutableFlowStatsRequest(ProtocolVersion pv) {
        super(MultipartType.FLOW);
        match = MatchFactory.createMatch(pv).toImmutable();
    }

    public MBodyMutableFlowStatsRequest tableId(TableId tableId) {
        this.tableId = tableId;
        return this;
    }

    public MBodyMutableFlowStatsRequest match(Match match) {
        this.match = match;
        return this;
    }

    public TableId getTableId() {
        return tableId;
    }

    public Match getMatch() {
        return match;
    }

    @Override
    Object[] content() {
        return new Object[] {tableId, match};
    }
}
