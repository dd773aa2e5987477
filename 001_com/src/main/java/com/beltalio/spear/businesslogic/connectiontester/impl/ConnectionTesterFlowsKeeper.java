/*
 * Keeps the per-switch connection test flows in step with the set of test source IPs of routers
 * that have testing on. The set of sources already given flows lives in the repository and is
 * changed in place here. checkConnectionTestFlows runs from the scheduler inside the repository
 * lock on every cycle. handleSwitchEvent installs flows for all recorded sources on a switch as
 * soon as that switch reports it is ready.
 */
package com.beltalio.spear.businesslogic.connectiontester.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.IpAddress;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.flow.api.FlowService;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.event.DirectSwitchEvent;
import com.beltalio.spear.utils.SetUtils;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
public class ConnectionTesterFlowsKeeper {

    private static final Logger log = LoggerFactory.getLogger(ConnectionTesterFlowsKeeper.class);

    private final FlowService flowService;
    private final ConnectionTesterRepository connectionTesterRepository;
    private final DatabaseService databaseService;
    private final HPAdapterService hpAdapterService;

    @Autowired
    public ConnectionTesterFlowsKeeper(FlowService flowService, ConnectionTesterRepository connectionTesterRepository, DatabaseService databaseService, HPAdapterService hpAdapterService) {
        this.flowService = flowService;
        this.connectionTesterRepository = connectionTesterRepository;
        this.databaseService = databaseService;
        this.hpAdapterService = hpAdapterService;
    }

    /**
     * Compares the sources wanted now with the recorded ones; when they differ, it adds flows for
     * new sources and removes flows for dropped sources on every switch the adapter knows.
     */
    public void checkConnectionTestFlows() {

        // This is the repository's own set, not a copy, so the addAll and removeAll calls below
        // update the shared record directly.
        Set<IpAddress> connectionTesterPingSources = connectionTesterRepository.getConnectionTesterPingSources();

        // Collecting into a set merges routers that share a test source IP, so such a source gets
        // one flow per switch.
        Set<IpAddress> currentSourceIps = databaseService.getAll(RouterEntity.class).stream()
                .filter(RouterEntity::isConnectionTestActive)
                .map(RouterEntity::getConnectionTestSource)
                .collect(Collectors.toSet());

        // Equal sets mean the installed flows already match, and the switches are not touched on
        // this cycle.
        if (!currentSourceIps.equals(connectionTesterPingSources)) {
            Set<IpAddress> newSources = SetUtils.difference(currentSourceIps,connectionTesterPingSources);
            connectionTesterPingSources.addAll(newSources);
            // Each new source gets a flow on every switch known right now; switches that appear
            // later get theirs from handleSwitchEvent.
            for (IpAddress newSource : newSources) {
                for (DataPathId dataPathId : hpAdapterService.getAllDataPathIds()) {
                    flowService.addConnectionTestFlow(dataPathId, newSource);
                }
            }

            // The argument order is reversed from the call above. The recorded set has already
            // grown by the new sources, which are also in the current set.
            Set<IpAddress> removedSources = SetUtils.difference(connectionTesterPingSources,currentSourceIps);
            connectionTesterPingSources.removeAll(removedSources);
            for (IpAddress removedSource : removedSources) {
                for (DataPathId dataPathId : hpAdapterService.getAllDataPathIds()) {
                    flowService.removeConnectionTestFlow(dataPathId, removedSource);
                }
            }
        }
    }

    @EventListener
    @Order(5)
    public void handleSwitchEvent(DirectSwitchEvent event) {
        DataPathId dataPathId = event.getDataPathId();
        switch (event.getSwitchEventType()) {
            // Only READY is handled. Other event types fall through to default and do nothing, so
            // flows are not removed here when a switch goes away.
            case READY:
                Set<IpAddress> connectionTesterPingSources = connectionTesterRepository.getConnectionTesterPingSources();
                for (IpAddress connectionTesterPingSource : connectionTesterPingSources) {
                    // One debug line is logged for each source installed on the ready switch.
                    LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG,LogHelper.LogCode.CTFK01,"Switch {} is ready. Adding connectionTestFlow for {}", new Object[]{dataPathId, connectionTesterPingSource});
                    flowService.addConnectionTestFlow(dataPathId,connectionTesterPingSource);
                }
                break;
            default:
                break;
        }

    }
}
