/*
 * Pairs a running TopologyChanges total with a flag, and reports completion only when the flag is
 * set and the total holds at least one change.
 */
package com.beltalio.spear.businesslogic.topology.model;

public class TopologyChangesAggregate {

    private TopologyChanges aggregationResult; // sum of all previous topology changes
    private boolean previousDone; // indicates that aggregation is done

    public TopologyChangesAggregate(TopologyChanges aggregationResult, boolean previousDone) {
        this.aggregationResult = aggregationResult;
        this.previousDone = previousDone;
    }

    public TopologyChanges getAggregationResult() {
        return aggregationResult;
    }

    public void setAggregationResult(TopologyChanges aggregationResult) {
        this.aggregationResult = aggregationResult;
    }

    public boolean isPreviousDone() {
        return previousDone;
    }

    public void setPreviousDone(boolean previousDone) {
        this.previousDone = previousDone;
    }

    /**
     * With previousDone true but an empty aggregationResult this returns false, so an empty total
     * never counts as completed.
     */
    public boolean completed() {
        return previousDone && !aggregationResult.isEmpty();
    }
}
