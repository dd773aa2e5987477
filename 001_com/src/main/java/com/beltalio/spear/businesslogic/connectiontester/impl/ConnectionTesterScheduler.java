/*
 * Once a second, after a 15-second start delay, runs one connection test cycle while holding the
 * repository's monitor. In order, the cycle syncs switch flows, purges stale data, and sends new
 * pings.
 */
package com.beltalio.spear.businesslogic.connectiontester.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ConnectionTesterScheduler {

    private final ConnectionTesterRepository connectionTesterRepository;
    private final ConnectionTesterPacketsTransmitter connectionTesterPacketsTransmitter;
    private final ConnectionTesterFlowsKeeper connectionTesterFlowsKeeper;

    @Autowired
    public ConnectionTesterScheduler(ConnectionTesterRepository connectionTesterRepository, ConnectionTesterPacketsTransmitter connectionTesterPacketsTransmitter, ConnectionTesterFlowsKeeper connectionTesterFlowsKeeper) {
        this.connectionTesterRepository = connectionTesterRepository;
        this.connectionTesterPacketsTransmitter = connectionTesterPacketsTransmitter;
        this.connectionTesterFlowsKeeper = connectionTesterFlowsKeeper;
    }

    @Scheduled(fixedDelay = 1_000, initialDelay = 15_000)
    public void testConnections(){

        // This is the same monitor that ConnectionTesterServiceImpl locks, so replies and quality
        // reads never see a half-finished cycle. Flows for new sources are requested before pings
        // from them go out, and purging comes before sending so that new samples are added to a
        // list already cleared of expired ones.
        synchronized (connectionTesterRepository) {
            connectionTesterFlowsKeeper.checkConnectionTestFlows();
            connectionTesterRepository.clearExpiredSamplesAndNotExistingRoutersInfo();
            connectionTesterPacketsTransmitter.sendPacketsToTargets();
        }
    }
}
