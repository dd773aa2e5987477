/*
 * Contract for applying a batch of topology changes to the in-memory model, storing switch and
 * link records, and exposing the lock that guards applying a batch.
 */
package com.beltalio.spear.businesslogic.topology.changes.api;

import com.beltalio.spear.businesslogic.topology.model.TopologyChanges;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public interface TopologyChangesApplyerService
{
    void applyTopologyChanges(TopologyChanges topologyChanges);

    void updateTopologyElementsEntities(TopologyChanges topologyChanges,
                                        boolean initial);

    ReentrantReadWriteLock readWriteLock();
}
