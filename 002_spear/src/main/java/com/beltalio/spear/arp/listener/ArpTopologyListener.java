/*
 * Turns topology events into ArpService calls. Host and router additions compute entries for their
 * MAC, modifications remove by MAC and then add again, removals drop by MAC, and a tree change
 * triggers a full rebuild. The listener registers with TopologyService on start and unregisters on
 * stop or when the bean is destroyed.
 */
package com.beltalio.spear.arp.listener;

import com.beltalio.spear.arp.api.ArpService;
import com.beltalio.spear.topology.api.TopologyListener;
import com.beltalio.spear.topology.api.TopologyService;
import com.beltalio.spear.topology.model.ConnectionPoint;
import com.beltalio.spear.topology.model.HostTopologyEvent;
import com.beltalio.spear.topology.model.RouterTopologyEvent;
import com.beltalio.spear.topology.model.TopologyEvent;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.Lifecycle;
import org.springframework.stereotype.Component;

@Component
public class ArpTopologyListener implements TopologyListener, Lifecycle {
	
	@Autowired
	private ArpService arpService;
	@Autowired
	private TopologyService topologyService;
	
	private boolean running = false;
	
	
	@Override
	public void event(TopologyEvent event) {
		// The casts below depend on the event type matching its subclass; any other type is
		// ignored.
		switch (event.getEventType()) {
        case HOST:
            HostTopologyEvent hostEvent = (HostTopologyEvent) event;
            switch (hostEvent.getHostTopologyEventType()) {
            case ADDED:
                arpService.addArpEntriesForHost(hostEvent.getDpid(), hostEvent.getPort(), hostEvent.getHost());
                break;
            case MODIFIED:
            	// Removed first so entries from the host's earlier location go away, then
            	// recomputed from the event's switch and port.
            	arpService.removeArpEntriesForMacAddress(hostEvent.getHost().getMacAddress());
                arpService.addArpEntriesForHost(hostEvent.getDpid(), hostEvent.getPort(), hostEvent.getHost());
                break;
            case REMOVED:
            	arpService.removeArpEntriesForMacAddress(hostEvent.getHost().getMacAddress());
                break;
            default:
                break;
            }
            break;
        case ROUTER:
            RouterTopologyEvent routerEvent = (RouterTopologyEvent) event;
            // Taken from the new router and shared by the ADDED and MODIFIED branches.
            ConnectionPoint mainCp = routerEvent.getRouter().getMainConnectionPoint();
            switch (routerEvent.getRouterTopologyEventType()) {
            case ADDED:
                arpService.addArpEntriesForMacAddress(mainCp.getDpid(), mainCp.getPort(), routerEvent.getRouter().getMacAddress(), routerEvent.getRouter().getIpAddress());
                break;
            case MODIFIED:
            	// The old router's MAC is removed because the new router's MAC may differ; entries
            	// are then computed for the new MAC.
            	arpService.removeArpEntriesForMacAddress(routerEvent.getOldRouter().getMacAddress());
            	arpService.addArpEntriesForMacAddress(mainCp.getDpid(), mainCp.getPort(), routerEvent.getRouter().getMacAddress(), routerEvent.getRouter().getIpAddress());
            	break;
            case REMOVED:
            	arpService.removeArpEntriesForMacAddress(routerEvent.getRouter().getMacAddress());
            	break;
            default:
            	break;
            }
            break;
        case TREE_TOPOLOGY_CHANGED:
            // Any tree change causes a full recomputation rather than a partial update.
            arpService.updateEntriesAfterTreeTopologyChanged();
            break;
        default:
            break;
		}
	}

	@Override
	public void start() {
		if (!running) {
			// The guard keeps this listener from being registered twice.
			topologyService.addListener(this);
			running = true;
		}
	}
	
	@Override
	public void stop() {
		if (running) {
			topologyService.removeListener(this);
			running = false;
		}
	}
	
	@Override
	public boolean isRunning() {
		return running;
	}
	
	
	@PreDestroy
	private void preDestroy() {
		// Unregisters when the container destroys the bean; does nothing if already stopped.
		stop();
	}
	
}
