/*
 * Queues the ids of switches whose ports need refreshing and drains the queue on a schedule,
 * calling TopologyService.refreshSwitchPorts for each id. addSwitchToRefresh and run lock the same
 * set, so an addition waits while a pass is running.
 */
package com.beltalio.spear.businesslogic.topology.timertask;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ForwardingPortsRefresh {

    @Autowired
    private TopologyService topologyService;

    private final Set<DataPathId> switchesToRefresh = new HashSet<>();


    public void addSwitchToRefresh(DataPathId dataPathId) {
        synchronized (switchesToRefresh) {
            switchesToRefresh.add(dataPathId);
        }
    }


    /**
     * Each pass starts 1110 ms after the previous one ends. An id is marked for removal before its
     * refresh, so if a refresh throws, the loop stops and that id is dropped as well. Ids not
     * reached yet stay queued for the next pass.
     */
    @Scheduled(fixedDelay = 1110)
    public void run() {
        synchronized (switchesToRefresh) {
            Set<DataPathId> toRemove = new HashSet<>();
            try {
                for (DataPathId dataPathId : switchesToRefresh) {
                    toRemove.add(dataPathId);
                    topologyService.refreshSwitchPorts(dataPathId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            switchesToRefresh.removeAll(toRemove);
        }
    }
}
