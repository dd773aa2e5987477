// Stand-in of the controller SDK type MBodyFlowStats, written from the program's calls.
package com.hp.of.lib.mp;

import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One installed flow as read back from a switch; the host builds it from the flow-mod it stored. */
public class MBodyFlowStats extends MultipartBody {
    private final TableId tableId;
    private final int priority;
    private final long cookie;
    private final int idleTimeout;
    private final int hardTimeout;
    private final Match match;
    private final List<Instruction> instructions;

    public MBodyFlowStats(TableId tableId, int priority, long cookie, int idleTimeout, int hardTimeout, Match match,
                          List<Instruction> instructions) {
        super(MultipartType.FLOW);
        this.tableId = tableId;
        this.priority = priority;
        this.cookie = cookie;
        this.idleTimeout = idleTimeout;
        this.hardTimeout = hardTimeout;
        this.match = match;
        this.instructions = Collections.unmodifiableList(new ArrayList<>(instructions));
    }

    public TableId getTableId() {
        return tableId;
    }

    public int getPriority() {
        return priority;
    }

    public long getCookie() {
        return cookie;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public int getHardTimeout() {
        return hardTimeout;
    }

    public Match getMatch() {
        return match;
    }

    /** Empty for a flow installed without instructions. */
    public List<Instruction> getInstructions() {
        return instructions;
    }

    @Override
    Object[] content() {
        return new Object[] {tableId, priority, cookie, idleTimeout, hardTimeout, match, instructions};
    }

    /** The body of a FLOW reply. */
    public static class Array extends MultipartBody {
        private final List<MBodyFlowStats> list;

        public Array(List<MBodyFlowStats> list) {
            super(MultipartType.FLOW);
            this.list = Collections.unmodifiableList(new ArrayList<>(list));
        }

        public List<MBodyFlowStats> getList() {
            return list;
        }

        @Override
        Object[] content() {
            return list.toArray();
        }
    }
}
