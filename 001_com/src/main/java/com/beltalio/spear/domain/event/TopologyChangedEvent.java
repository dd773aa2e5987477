/*
 * Reports a topology change: the set of changes, the current cluster database, and whether the
 * tree changed. There are no setters, and toString prints all three fields.
 */
package com.beltalio.spear.domain.event;

import com.beltalio.spear.businesslogic.topology.model.ClustersDatabase;
import com.beltalio.spear.businesslogic.topology.model.TopologyChanges;

public class TopologyChangedEvent {
    private TopologyChanges topologyChanges;
    private ClustersDatabase currentClustersDatabase;
    /**
     * Set by whoever builds the event; this class does not derive it from topologyChanges, so it
     * is only as accurate as the caller makes it.
     */
    private boolean treeChanged;

    public TopologyChangedEvent(TopologyChanges topologyChanges, ClustersDatabase currentClustersDatabase, boolean treeChanged) {
        this.topologyChanges = topologyChanges;
        this.currentClustersDatabase = currentClustersDatabase;
        this.treeChanged = treeChanged;
    }

    public TopologyChanges getTopologyChanges() {
        return topologyChanges;
    }

    public ClustersDatabase getCurrentClustersDatabase() {
        return currentClustersDatabase;
    }

    public boolean isTreeChanged() {
        return treeChanged;
    }

    @Override
    public String toString() {
        return "TopologyChangedEvent{" +
                "topologyChanges=" + topologyChanges +
                ", currentClustersDatabase=" + currentClustersDatabase +
                ", treeChanged=" + treeChanged +
                '}';
    }
}
