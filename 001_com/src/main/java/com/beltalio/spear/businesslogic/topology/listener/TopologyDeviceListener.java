package com.beltalio.spear.businesslogic.topology.listener;

import com.beltalio.spear.businesslogic.topology.timertask.ForwardingPortsRefresh;
import com.beltalio.spear.domain.event.ConnectionPointStatusChange;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * While the topology service runs, a port of a switch going up or down queues that switch for a
 * forwarding ports refresh.
 */
@Component
public class TopologyDeviceListener {

    @Autowired
    private ForwardingPortsRefresh forwardingPortsRefresh;

    private volatile boolean running = false;

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    @EventListener
    public void onConnectionPointStatusChange(ConnectionPointStatusChange connectionPointStatusChange) {
        if (running && connectionPointStatusChange.getConnectionPoint() != null) {
            forwardingPortsRefresh.addSwitchToRefresh(connectionPointStatusChange.getConnectionPoint().getDpid());
        }
    }
}
