/*
 * Keeps switch flows in step with topology changes. When the topology is rebuilt, each switch it
 * reports is initialized. When a switch's forwarding port set changes, each port's redirection
 * flows are added, removed or retargeted, based on the difference between the old and new sets.
 * When its disabled port set changes, port-disabling flows are added or removed. Registration with
 * the topology service is toggled by start and stop, and stop also runs before the bean is
 * destroyed.
 */
package com.beltalio.spear.flow.listener;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.flow.api.FlowService;
import com.beltalio.spear.topology.api.TopologyListener;
import com.beltalio.spear.topology.api.TopologyService;
import com.beltalio.spear.topology.model.ConnectionPoint;
import com.beltalio.spear.topology.model.PortsChangedTopologyEvent;
import com.beltalio.spear.topology.model.Switch;
import com.beltalio.spear.topology.model.TopologyEvent;
import com.beltalio.spear.topology.model.TopologyEventType;
import com.beltalio.spear.utils.SetUtils;

import java.util.Set;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FlowTopologyListener implements TopologyListener {
	@Autowired
	private FlowService flowService;
	@Autowired
	private TopologyService topologyService;

	private boolean running = false;

	@Override
	public void event(TopologyEvent event) {
		switch (event.getEventType()) {
			case TOPOLOGY_REBUILT:
				if (event.getEventType() == TopologyEventType.TOPOLOGY_REBUILT) {
					// Every switch currently reported by the topology is initialized, not only
					// newly seen ones.
					for (Switch s : topologyService.getSwitches()) {
						flowService.initializeSwitch(s.getDataPathId());
					}
				}
				break;
			case PORTS_CHANGED:
				final PortsChangedTopologyEvent portsChangedTopologyEvent = (PortsChangedTopologyEvent) event;
				final DataPathId dpid = portsChangedTopologyEvent.getDpid();
				final Set<BigPortNumber> newPorts = portsChangedTopologyEvent.getNewPorts();
				final Set<BigPortNumber> oldPorts = portsChangedTopologyEvent.getOldPorts();
				switch (portsChangedTopologyEvent.getPortsType()) {
					// Example: old {1,2} and new {2,3} removes port 1's flows, adds port 3's flows
					// with targets {2}, and retargets port 2 to {3}, because the modify path drops
					// the port from its own targets.
					case FORWARDING:
						for (BigPortNumber port : SetUtils.difference(oldPorts, newPorts)) {
							// ARP goes to the controller only when the port is not a known
							// connection point. The flag is read from the current topology and is
							// used to rebuild the flow being removed.
							flowService.removePortRedirectionsFlow(dpid, port, !topologyService.hasConnectionPoint(new ConnectionPoint(dpid, port)));
						}
						for (BigPortNumber port : SetUtils.difference(newPorts, oldPorts)) {
							flowService.addPortRedirectionsFlow(dpid, port, SetUtils.withoutElement(newPorts, port), !topologyService.hasConnectionPoint(new ConnectionPoint(dpid, port)));
						}
						for (BigPortNumber port : SetUtils.intersection(newPorts, oldPorts)) {
							flowService.modifyPortRedirectionsFlow(dpid, port, newPorts, !topologyService.hasConnectionPoint(new ConnectionPoint(dpid, port)));
						}
						break;
					case DISABLED:
						// Ports present in both sets are left alone, since an already disabled
						// port keeps its existing flow.
						for (BigPortNumber port : SetUtils.difference(oldPorts, newPorts)) {
							flowService.removeFlowDisablingConnectionPoint(new ConnectionPoint(dpid, port));
						}
						for (BigPortNumber port : SetUtils.difference(newPorts, oldPorts)) {
							flowService.addFlowDisablingConnectionPoint(new ConnectionPoint(dpid, port));
						}
						break;
				}
				break;
		}

	}

	@Override
	public void start() {
		if (!running) {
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
	@SuppressWarnings("unused")
	private void preDestroy() {
		stop();
	}


}
