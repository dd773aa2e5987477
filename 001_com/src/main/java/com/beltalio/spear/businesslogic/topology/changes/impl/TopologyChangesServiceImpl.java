/*
 * Implements the topology-change service's start and stop by handing both straight to the check
 * scheduler, which owns the flag that gates periodic polling.
 */
package com.beltalio.spear.businesslogic.topology.changes.impl;

import com.beltalio.spear.businesslogic.topology.changes.api.TopologyChangesService;
import com.beltalio.spear.businesslogic.topology.changes.scheduler.TopologyChangesCheckScheduler;
import com.beltalio.spear.businesslogic.topology.model.Topology;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopologyChangesServiceImpl implements TopologyChangesService {

    private final TopologyChangesCheckScheduler topologyChangesCheckScheduler;

    @Autowired
    public TopologyChangesServiceImpl(TopologyChangesCheckScheduler topologyChangesCheckScheduler) {
        this.topologyChangesCheckScheduler = topologyChangesCheckScheduler;
    }

    @Override
    public void start(Topology topology) {
        // The topology is passed through as is; the scheduler's start only flips its started flag.
        topologyChangesCheckScheduler.start(topology);
    }

    @Override
    public void stop() {
        topologyChangesCheckScheduler.stop();
    }
}
