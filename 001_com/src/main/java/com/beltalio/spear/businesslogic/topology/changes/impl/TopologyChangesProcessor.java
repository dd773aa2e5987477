/*
 * Applies one batch of topology changes to the repository under a lock. It then measures what
 * really changed by diffing full-topology snapshots taken before and after, adds that count to the
 * repository's change counter, and logs the diff. If any step throws, the network manager is
 * restarted from the entire topology instead, and a failure of that restart is only logged.
 */
package com.beltalio.spear.businesslogic.topology.changes.impl;

import static com.beltalio.spear.utils.log.LogHelper.LogCode.TCB01A;
import static com.beltalio.spear.utils.log.LogHelper.LogCode.TCB01B;
import static com.beltalio.spear.utils.log.LogHelper.LogCode.TCX01A;
import static com.beltalio.spear.utils.log.LogHelper.LogCode.TCX01B;
import static com.beltalio.spear.utils.log.LogHelper.LogCode.TCX01C;

import com.beltalio.spear.businesslogic.topology.api.TopologyRepository;
import com.beltalio.spear.businesslogic.topology.changes.api.TopologyChangesApplyerService;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.businesslogic.topology.model.TopologyChanges;
import com.beltalio.spear.businesslogic.trees.api.TreesService;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.manager.api.NetworkManager;
import com.beltalio.spear.utils.log.LogHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopologyChangesProcessor {

    private final TopologyChangesApplyerService topologyChangesApplyerService;
    private final TopologyRepository topologyRepository;
    private final NetworkManager networkManager;
    private final TopologyChangesLogger topologyChangesLogger;
    private final TreesService treesService;

    @Autowired
    public TopologyChangesProcessor(TopologyChangesApplyerService topologyChangesApplyerService, TopologyRepository topologyRepository, NetworkManager networkManager, TopologyChangesLogger topologyChangesLogger, TreesService treesService) {
        this.topologyChangesApplyerService = topologyChangesApplyerService;
        this.topologyRepository = topologyRepository;
        this.networkManager = networkManager;
        this.topologyChangesLogger = topologyChangesLogger;
        this.treesService = treesService;
    }

    /**
     * Receives the aggregated batch from the single-thread process route; no exception leaves this
     * method, because every failure ends in the restart path below.
     */
    public void processTopologyChanges(TopologyChanges topologyChanges) {
        try {
            // Locking on this instance serializes overlapping calls, so one batch's before and
            // after snapshots cannot interleave with another batch being applied.
            synchronized (this) {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, TCB01A, "Processing topology changes: START ********************");
                // The before snapshot is copied so it stays fixed while the batch is applied; the
                // counted and logged changes come from comparing it with the after snapshot, not
                // from the input.
                Topology oldTopologyForLog = topologyRepository.getEntireTopology().copy();
                // Element entities are updated first, then the changes are applied; either call
                // can throw into the restart path.
                topologyChangesApplyerService.updateTopologyElementsEntities(topologyChanges, false);
                topologyChangesApplyerService.applyTopologyChanges(topologyChanges);
                Topology newTopologyForLog = topologyRepository.getEntireTopology().copy();
                TopologyChanges logTopologyChanges = oldTopologyForLog.calculateChanges(newTopologyForLog);
                // The counter grows by the size of the measured diff, so a batch whose application
                // leaves the topology unchanged adds zero.
                topologyRepository.addToChangesCounter(logTopologyChanges.totalChanges());
                topologyChangesLogger.logChanges(logTopologyChanges);
                LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, TCB01B, "Processing topology changes: END ********************");
            }
        } catch (Exception ex) {
            try {
                // The full exception goes to the debug log; when that call returns false, a
                // warning carrying only the message is written instead.
                if (!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, TCX01A, "Exception during processing network changes, network manager will be restarted: {}", ex)) {
                    LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, TCX01B, "Exception during processing network changes, network manager will be restarted: {}", ex.getMessage());
                }
                // Recovery resyncs the network manager from the whole repository topology rather
                // than retrying the failed batch.
                networkManager.restartWithEntireTopology();
            } catch (Exception ex2) {
                // A failed restart is logged as an alert and swallowed, so the call still returns
                // normally.
                LogHelper.log(SpearConfig.DEBUG_LEVEL_ALERTS, TCX01C, "Exception during restart of network manager after failed network changes: {}", ex2);
            }
        }
    }

}
