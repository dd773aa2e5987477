/*
 * Immutable record of one switch's flow-statistics reply. It holds the switch, the time the reply
 * was received and the list of flow entries.
 */
package com.beltalio.spear.adapter.flowstatscollector;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.mp.MBodyFlowStats;

import java.time.LocalDateTime;
import java.util.List;

public class FlowsStatsResponse {
    private DataPathId dataPathId;
    /**
     * This is the arrival time, used to tell fresh replies from those left by earlier requests.
     */
    private LocalDateTime time;
    private List<MBodyFlowStats> flowsStats;

    public FlowsStatsResponse(DataPathId dataPathId, LocalDateTime time, List<MBodyFlowStats> flowsStats) {
        this.dataPathId = dataPathId;
        this.time = time;
        this.flowsStats = flowsStats;
    }

    public DataPathId getDataPathId() {
        return dataPathId;
    }

    public LocalDateTime getTime() {
        return time;
    }

    public List<MBodyFlowStats> getFlowsStats() {
        return flowsStats;
    }
}
