/*
 * Keeps a shared set of switch IDs whose ports need refreshing, which callers fill through
 * addSwitchToRefresh, and which each timer run drains by asking the topology service to refresh
 * each switch. Both methods lock the same set.
 */
package com.beltalio.spear.topology.timertask;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.topology.api.TopologyService;

import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ForwardingPortsRefresh extends TimerTask {
    @Autowired
    private TopologyService topologyService;

    private final Set<DataPathId> switchesToRefresh = new HashSet<>();

    public void addSwitchToRefresh(DataPathId dataPathId) {
        synchronized (switchesToRefresh) {
            switchesToRefresh.add(dataPathId);
        }
    }

    @Override
    public void run() {
        // Holding the lock for the whole run makes additions wait until the drain finishes.
        synchronized (switchesToRefresh) {
            Set<DataPathId> toRemove = new HashSet<>();
            try {
                for (DataPathId dataPathId : switchesToRefresh) {
                    // The ID is recorded before the refresh, so a switch whose refresh throws is
                    // still dropped. Switches not yet reached stay in the set for the next run.
                    toRemove.add(dataPathId);
                    topologyService.refreshSwitchPorts(dataPathId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Removing after the loop avoids changing the set while iterating it.
            switchesToRefresh.removeAll(toRemove);
        }
    }
}
