/*
 * Builds flows with a FlowBuilderBase and installs, retargets or removes them on a switch through
 * the flow service. A new switch gets a table-miss controller flow and an IPv6 drop flow. Each
 * forwarding port gets broadcast, multicast, ARP and DHCP client-to-server flows aimed at the
 * other ports. Each ARP entry gets ARP, DHCP server-to-client and MAC routing flows toward its
 * port, and each disabled port gets a port-disabling flow. Flows to remove or replace are rebuilt
 * from the same inputs, often with an empty target set, while whole flow classes are cleared by
 * cookie.
 */
package com.beltalio.spear.flow.manager;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.arp.model.ArpEntry;
import com.beltalio.spear.flow.api.FlowClassProviderService;
import com.beltalio.spear.flow.api.FlowManager;
import com.beltalio.spear.flow.api.FlowService;
import com.beltalio.spear.flow.builder.FlowBuilderBase;
import com.beltalio.spear.flow.model.Flow;
import com.beltalio.spear.topology.model.ConnectionPoint;
import com.beltalio.spear.utils.SetUtils;

import java.util.HashSet;
import java.util.Set;

public class FlowManagerBase implements FlowManager {
	protected FlowClassProviderService flowClassProviderService;
	protected FlowService flowService;
	/**
	 * A single builder is shared by all helpers; it is created from the same provider service that
	 * supplies the cookies used for bulk removal.
	 */
	protected FlowBuilderBase flowBuilderDefault;

	public FlowManagerBase(FlowClassProviderService flowClassProviderService, FlowService flowService) {
		this.flowClassProviderService = flowClassProviderService;
		this.flowService = flowService;
		flowBuilderDefault = new FlowBuilderBase(flowClassProviderService);
	}

	protected void addBroadcastRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
		// The ingress port is stripped from the targets, so with fromPort 1 and toPorts {1,2,3}
		// both flows target {2,3}.
		final Flow broadcastFlow = flowBuilderDefault.createBroadcastFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort));
		final Flow multicastFlow = flowBuilderDefault.createMulticastFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort));
		flowService.addFlow(dpid, broadcastFlow);
		flowService.addFlow(dpid, multicastFlow);
	}

	protected void removeBroadcastRedirectionFlow(DataPathId dpid, BigPortNumber fromPort) {
		// Removal rebuilds each flow with an empty target set, so the caller does not need to
		// remember the ports it was installed with.
		final Flow broadcastFlow = flowBuilderDefault.createBroadcastFlow(fromPort, new HashSet<>());
		final Flow multicastFlow = flowBuilderDefault.createMulticastFlow(fromPort, new HashSet<>());
		flowService.removeFlow(dpid, broadcastFlow);
		flowService.removeFlow(dpid, multicastFlow);
	}

	protected void modifyBroadcastRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> newPorts) {
		// Old flows are rebuilt with no targets and paired with the new ones. Only fromPort and
		// newPorts are needed, so a modify works without knowing the previous target set.
		final Flow oldBroadcastFlow = flowBuilderDefault.createBroadcastFlow(fromPort, new HashSet<>());
		final Flow newBroadcastFlow = flowBuilderDefault.createBroadcastFlow(fromPort, SetUtils.withoutElement(newPorts, fromPort));
		final Flow oldMulticastFlow = flowBuilderDefault.createMulticastFlow(fromPort, new HashSet<BigPortNumber>());
		final Flow newMulticastFlow = flowBuilderDefault.createMulticastFlow(fromPort, SetUtils.withoutElement(newPorts, fromPort));
		flowService.modifyFlow(dpid, oldBroadcastFlow, newBroadcastFlow);
		flowService.modifyFlow(dpid, oldMulticastFlow, newMulticastFlow);
	}

	protected void addControllerRedirectionFlow(DataPathId dpid) {
		final Flow flow = flowBuilderDefault.createTableMissControllerRedirectionFlow();
		flowService.addFlow(dpid, flow);
	}

	protected void addArpRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> toPorts, boolean toController) {
		// The same toController value is also used to rebuild this flow in the modify and remove
		// helpers below.
		final Flow flow = flowBuilderDefault.createArpFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort), toController);
		flowService.addFlow(dpid, flow);
	}

	protected void modifyArpRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> newPorts, boolean toController) {
		final Flow oldFlow = flowBuilderDefault.createArpFlow(fromPort, new HashSet<>(), toController);
		final Flow newFlow = flowBuilderDefault.createArpFlow(fromPort, SetUtils.withoutElement(newPorts, fromPort), toController);
		flowService.modifyFlow(dpid, oldFlow, newFlow);
	}

	protected void removeArpRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, boolean toController) {
		final Flow flow = flowBuilderDefault.createArpFlow(fromPort, new HashSet<>(), toController);
		flowService.removeFlow(dpid, flow);
	}

	protected void addDhcpClientServerBroadcastFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
		final Flow dhcpClientServerBroadcastFlow = flowBuilderDefault.createDhcpClientServerBroadcastFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort));
		flowService.addFlow(dpid, dhcpClientServerBroadcastFlow);
	}

	protected void modifyDhcpClientServerBroadcastFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> newPorts) {
		final Flow oldFlow = flowBuilderDefault.createDhcpClientServerBroadcastFlow(fromPort, new HashSet<>());
		final Flow newFlow = flowBuilderDefault.createDhcpClientServerBroadcastFlow(fromPort, SetUtils.withoutElement(newPorts, fromPort));
		flowService.modifyFlow(dpid, oldFlow, newFlow);
	}

	protected void removeDhcpClientServerBroadcastFlow(DataPathId dpid, BigPortNumber fromPort) {
		final Flow dhcpClientServerBroadcastFlow = flowBuilderDefault.createDhcpClientServerBroadcastFlow(fromPort, new HashSet<>());
		flowService.removeFlow(dpid, dhcpClientServerBroadcastFlow);
	}

	protected void addIp6DropFlow(DataPathId dpid) {
		final Flow ip6DropFlow = flowBuilderDefault.createIP6DropFlow();
		flowService.addFlow(dpid, ip6DropFlow);
	}

	@Override
	public void initializeSwitch(DataPathId dataPathId) {
		// Initialization installs only the table-miss controller flow and the IPv6 drop flow; port
		// and routing flows come from the port and routing-entry methods.
		addControllerRedirectionFlow(dataPathId);
		addIp6DropFlow(dataPathId);
	}

	@Override
	public void restoreSwitchState(DataPathId dpid) {
		// Six flow classes are removed by their base cookie plus one, while the IPv6 drop flow
		// below uses the base cookie itself. Routing-entry flows are not touched here;
		// removeRoutingEntryFlows clears those.
		flowService.removeFlow(dpid, flowClassProviderService.getPortDisablingFlowClass().baseCookie() + 1);
		flowService.removeFlow(dpid, flowClassProviderService.getBroadcastFlowClass().baseCookie() + 1);
		flowService.removeFlow(dpid, flowClassProviderService.getMulticastFlowClass().baseCookie() + 1);
		flowService.removeFlow(dpid, flowClassProviderService.getBroadcastDhcpFlowClass().baseCookie() + 1);
		flowService.removeFlow(dpid, flowClassProviderService.getBroadcastArpFlowClass().baseCookie() + 1);
		flowService.removeFlow(dpid, flowClassProviderService.getTableMissFlowClass().baseCookie() + 1);

		flowService.removeFlow(dpid, flowClassProviderService.getIp6DropFlowClass().baseCookie());
	}


	@Override
	public void addPortRedirectionsFlow(DataPathId dpid, BigPortNumber port, Set<BigPortNumber> ports, boolean arpToController) {
		// The port is removed from the targets here and again inside each helper, where the second
		// removal changes nothing. For port 2 with ports {1,2,3}, each flow targets {1,3}.
		addBroadcastRedirectionFlow(dpid, port, SetUtils.withoutElement(ports, port));
		addArpRedirectionFlow(dpid, port, SetUtils.withoutElement(ports, port), arpToController);
		addDhcpClientServerBroadcastFlow(dpid, port, SetUtils.withoutElement(ports, port));
	}

	@Override
	public void modifyPortRedirectionsFlow(DataPathId dpid, BigPortNumber port, Set<BigPortNumber> ports, boolean arpToController) {
		// Unlike the add path, the full port set is passed on, and each modify helper strips the
		// port itself.
		modifyBroadcastRedirectionFlow(dpid, port, ports);
		modifyArpRedirectionFlow(dpid, port, ports, arpToController);
		modifyDhcpClientServerBroadcastFlow(dpid, port, ports);
	}

	@Override
	public void removePortRedirectionsFlow(DataPathId dpid, BigPortNumber port, boolean arpToController) {
		removeBroadcastRedirectionFlow(dpid, port);
		removeArpRedirectionFlow(dpid, port, arpToController);
		removeDhcpClientServerBroadcastFlow(dpid, port);
	}


	@Override
	public void removeRoutingEntryFlows(DataPathId dataPathId) {
		// Clears all MAC routing, MAC routing ARP and MAC routing DHCP flows of the switch by
		// their class base cookie, rather than entry by entry.
		flowService.removeFlow(dataPathId, flowClassProviderService.getMacRoutingFlowClass().baseCookie());
		flowService.removeFlow(dataPathId, flowClassProviderService.getMacRoutingArpFlowClass().baseCookie());
		flowService.removeFlow(dataPathId, flowClassProviderService.getMacRoutingDhcpFlowClass().baseCookie());
	}

	@Override
	public void addRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {
		// All three flows are built from the entry's MAC address and port; only the ARP flow also
		// depends on whether the entry is direct to the device.
		final Flow macRoutingArpFlow = flowBuilderDefault.createMacRoutingArpFlow(arpEntry.getMacAddress(), arpEntry.getPort(), arpEntry.isDirectToDevice());
		final Flow macRoutingDhcpServerClientFlow = flowBuilderDefault.createMacRoutingDhcpServerClientFlow(arpEntry.getMacAddress(), arpEntry.getPort());
		final Flow macRoutingFlow = flowBuilderDefault.createMacRoutingFlow(arpEntry.getMacAddress(), arpEntry.getPort());
		flowService.addFlow(dataPathId, macRoutingArpFlow);
		flowService.addFlow(dataPathId, macRoutingDhcpServerClientFlow);
		flowService.addFlow(dataPathId, macRoutingFlow);
	}

	@Override
	public void removeRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {
		// The flows are rebuilt from the same entry fields as in addRoutingEntry, so the entry
		// passed here should carry the values it was added with.
		final Flow macRoutingArpFlow = flowBuilderDefault.createMacRoutingArpFlow(arpEntry.getMacAddress(), arpEntry.getPort(), arpEntry.isDirectToDevice());
		final Flow macRoutingDhcpServerClientFlow = flowBuilderDefault.createMacRoutingDhcpServerClientFlow(arpEntry.getMacAddress(), arpEntry.getPort());
		final Flow macRoutingFlow = flowBuilderDefault.createMacRoutingFlow(arpEntry.getMacAddress(), arpEntry.getPort());
		flowService.removeFlow(dataPathId, macRoutingArpFlow);
		flowService.removeFlow(dataPathId, macRoutingDhcpServerClientFlow);
		flowService.removeFlow(dataPathId, macRoutingFlow);
	}

	@Override
	public void modifyRoutingEntry(DataPathId dataPathId, ArpEntry oldArpEntry, ArpEntry newArpEntry) {
		// This goes back through the flow service instead of calling this class's methods. The old
		// entry is removed before the new one is added, so an entry whose MAC and port are
		// unchanged is not left removed.
		flowService.removeRoutingEntry(dataPathId, oldArpEntry);
		flowService.addRoutingEntry(dataPathId, newArpEntry);
	}

	@Override
	public void addFlowDisablingConnectionPoint(ConnectionPoint connectionPoint) {
		// Only the port goes into the flow; the connection point's dpid selects the switch.
		final Flow flow = flowBuilderDefault.createPortDisablingFlow(connectionPoint.getPort());
		flowService.addFlow(connectionPoint.getDpid(), flow);
	}

	@Override
	public void removeFlowDisablingConnectionPoint(ConnectionPoint connectionPoint) {
		final Flow flow = flowBuilderDefault.createPortDisablingFlow(connectionPoint.getPort());
		flowService.removeFlow(connectionPoint.getDpid(), flow);
	}

	@Override
	public void removePortDisablingFlows(DataPathId dpid) {
		// Removes every port-disabling flow on the switch by base cookie, whereas
		// restoreSwitchState uses the base cookie plus one for the same class.
		flowService.removeFlow(dpid, flowClassProviderService.getPortDisablingFlowClass().baseCookie());
	}
}
