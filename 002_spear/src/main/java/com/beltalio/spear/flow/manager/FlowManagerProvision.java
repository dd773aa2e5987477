/*
 * Installs, changes and removes the OpenFlow rules that steer broadcast, multicast, ARP and DHCP
 * traffic per port. It also handles MAC routing rules built from ARP entries and rules that
 * disable a port. Each operation asks flowBuilderDefault or flowBuilderProvision to build a Flow
 * and passes it to FlowService with the switch's DataPathId. Remove and modify never look up
 * installed flows: they rebuild an equivalent Flow from the same inputs, often with an empty port
 * set in place of the real outputs. initializeSwitch sets up the table-miss and goto-table rules,
 * and restoreSwitchState clears rule classes by cookie. A subclass may repoint flowBuilderDefault
 * and override the protected helpers; the public port-redirection methods then use those
 * overrides.
 */
package com.beltalio.spear.flow.manager;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.arp.model.ArpEntry;
import com.beltalio.spear.flow.api.FlowClassProviderService;
import com.beltalio.spear.flow.api.FlowService;
import com.beltalio.spear.flow.builder.FlowBuilderProvision;
import com.beltalio.spear.flow.model.Flow;
import com.beltalio.spear.topology.model.ConnectionPoint;
import com.beltalio.spear.utils.SetUtils;

import java.util.HashSet;
import java.util.Set;

public class FlowManagerProvision extends FlowManagerBase {
    /**
     * The builder created here; kept under its concrete type because the goto-table flows are
     * built only through it, even after a subclass repoints flowBuilderDefault.
     */
    protected FlowBuilderProvision flowBuilderProvision;

    public FlowManagerProvision(FlowClassProviderService flowClassProviderService,
                                FlowService flowService) {
        super(flowClassProviderService, flowService);
        flowBuilderProvision = new FlowBuilderProvision(flowClassProviderService);
        // flowBuilderDefault is the builder used for per-port, routing and port-disabling flows; a
        // subclass constructor may overwrite it after this line runs.
        flowBuilderDefault = flowBuilderProvision;
    }

    /**
     * Installs one broadcast and one multicast flow for fromPort. Each builder call receives its
     * own result of SetUtils.withoutElement(toPorts, fromPort).
     */
    protected void addBroadcastRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
        Flow broadcastFlow = flowBuilderDefault.createBroadcastFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort));
        Flow multicastFlow = flowBuilderDefault.createMulticastFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort));
        flowService.addFlow(dpid, broadcastFlow);
        flowService.addFlow(dpid, multicastFlow);
    }

    /**
     * The port set is empty because only fromPort identifies the flow to remove here.
     */
    protected void removeBroadcastRedirectionFlow(DataPathId dpid, BigPortNumber fromPort) {
        Flow broadcastFlow = flowBuilderDefault.createBroadcastFlow(fromPort, new HashSet<>());
        Flow multicastFlow = flowBuilderDefault.createMulticastFlow(fromPort, new HashSet<>());
        flowService.removeFlow(dpid, broadcastFlow);
        flowService.removeFlow(dpid, multicastFlow);
    }

    /**
     * The old flows are rebuilt with empty port sets, matching the shape used by
     * removeBroadcastRedirectionFlow. The new flows carry newPorts, so callers pass the full port
     * set.
     */
    protected void modifyBroadcastRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> newPorts) {
        Flow oldBroadcastFlow = flowBuilderDefault.createBroadcastFlow(fromPort, new HashSet<>());
        Flow newBroadcastFlow = flowBuilderDefault.createBroadcastFlow(fromPort, SetUtils.withoutElement(newPorts, fromPort));
        Flow oldMulticastFlow = flowBuilderDefault.createMulticastFlow(fromPort, new HashSet<>());
        Flow newMulticastFlow = flowBuilderDefault.createMulticastFlow(fromPort, SetUtils.withoutElement(newPorts, fromPort));
        flowService.modifyFlow(dpid, oldBroadcastFlow, newBroadcastFlow);
        flowService.modifyFlow(dpid, oldMulticastFlow, newMulticastFlow);
    }

    /**
     * The table-miss flow that sends unmatched packets to the controller; initializeSwitch
     * installs it before any goto-table flow.
     */
    protected void addControllerRedirectionFlow(DataPathId dpid) {
        Flow flow = flowBuilderDefault.createTableMissControllerRedirectionFlow();
        flowService.addFlow(dpid, flow);
    }

    /**
     * The toController flag is part of the built flow, so remove and modify must pass the same
     * flag that was used when the flow was added.
     */
    protected void addArpRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> toPorts, boolean toController) {
        Flow flow = flowBuilderDefault.createArpFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort), toController);
        flowService.addFlow(dpid, flow);
    }

    /**
     * The old flow uses an empty port set but the caller's toController flag; a flag different
     * from the installed one gives a different old flow.
     */
    protected void modifyArpRedirectionFlow(DataPathId dpid, BigPortNumber port, Set<BigPortNumber> ports, boolean toController) {
        Flow oldFlow = flowBuilderDefault.createArpFlow(port, new HashSet<>(), toController);
        Flow newFlow = flowBuilderDefault.createArpFlow(port, SetUtils.withoutElement(ports, port), toController);
        flowService.modifyFlow(dpid, oldFlow, newFlow);
    }

    protected void removeArpRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, boolean toController) {
        Flow flow = flowBuilderDefault.createArpFlow(fromPort, new HashSet<>(), toController);
        flowService.removeFlow(dpid, flow);
    }

    /**
     * Built through flowBuilderProvision rather than flowBuilderDefault, so a subclass that
     * repoints the default builder still gets this builder's version of the flow.
     */
    protected void addArpGotoTableFlow(DataPathId dpid) {
        Flow arpGotoTableFlow = flowBuilderProvision.createArpGotoTableFlow();
        flowService.addFlow(dpid, arpGotoTableFlow);
    }

    protected void addDhcpServerClientGotoTableFlow(DataPathId dpid) {
        Flow dhcpServerClientGotoTableFlow = flowBuilderProvision.createDhcpServerClientGotoTableFlow();
        flowService.addFlow(dpid, dhcpServerClientGotoTableFlow);
    }

    /**
     * The DHCP client-to-server broadcast flow for one port; it follows the same add, modify and
     * remove pattern as the ARP and broadcast helpers.
     */
    protected void addDhcpClientServerBroadcastFlow(DataPathId dpid, BigPortNumber fromPort,
                                                    Set<BigPortNumber> toPorts) {
        Flow dhcpClientServerBroadcastFlow = flowBuilderDefault.createDhcpClientServerBroadcastFlow(
                fromPort, SetUtils.withoutElement(toPorts, fromPort));
        flowService.addFlow(dpid, dhcpClientServerBroadcastFlow);
    }

    protected void modifyDhcpClientServerBroadcastFlow(DataPathId dpid, BigPortNumber port, Set<BigPortNumber> ports) {
        Flow oldFlow = flowBuilderDefault.createDhcpClientServerBroadcastFlow(port, new HashSet<>());
        Flow newFlow = flowBuilderDefault.createDhcpClientServerBroadcastFlow(port, SetUtils.withoutElement(ports, port));
        flowService.modifyFlow(dpid, oldFlow, newFlow);
    }

    /**
     * Empty port set again, for the same reason as in the other remove helpers.
     */
    protected void removeDhcpClientServerBroadcastFlow(DataPathId dpid, BigPortNumber fromPort) {
        Flow dhcpClientServerBroadcastFlow = flowBuilderDefault.createDhcpClientServerBroadcastFlow(fromPort, new HashSet<>());
        flowService.removeFlow(dpid, dhcpClientServerBroadcastFlow);
    }

    protected void addDhcpClientServerBroadcastGotoTableFlow(DataPathId dpid) {
        Flow dhcpClientServerBroadcastGotoTableFlow = flowBuilderProvision.createDhcpClientServerBroadcastGotoTableFlow();
        flowService.addFlow(dpid, dhcpClientServerBroadcastGotoTableFlow);
    }

    /**
     * Order is table-miss-to-controller first, then the ARP, DHCP client-to-server and DHCP
     * server-to-client goto-table flows, then the IPv6 drop flow. A subclass that overrides this
     * must repeat the sequence itself.
     */
    public void initializeSwitch(DataPathId dataPathId) {
        addControllerRedirectionFlow(dataPathId);

        addArpGotoTableFlow(dataPathId);
        addDhcpClientServerBroadcastGotoTableFlow(dataPathId);
        addDhcpServerClientGotoTableFlow(dataPathId);
        addIp6DropFlow(dataPathId);
    }

    /**
     * Removes rule classes by cookie in two groups: base cookie plus one for port disabling,
     * broadcast, multicast, broadcast DHCP, broadcast ARP and table miss, and the plain base
     * cookie for the goto-table and IPv6 drop classes.
     */
    public void restoreSwitchState(DataPathId dpid) {
        flowService.removeFlow(dpid,
                flowClassProviderService.getPortDisablingFlowClass().baseCookie() + 1L);
        flowService.removeFlow(dpid,
                flowClassProviderService.getBroadcastFlowClass().baseCookie() + 1L);
        flowService.removeFlow(dpid,
                flowClassProviderService.getMulticastFlowClass().baseCookie() + 1L);
        flowService.removeFlow(dpid,
                flowClassProviderService.getBroadcastDhcpFlowClass().baseCookie() + 1L);
        flowService.removeFlow(dpid,
                flowClassProviderService.getBroadcastArpFlowClass().baseCookie() + 1L);
        flowService.removeFlow(dpid,
                flowClassProviderService.getTableMissFlowClass().baseCookie() + 1L);
        flowService.removeFlow(dpid, flowClassProviderService.getArpGotoTableFlowClass().baseCookie());
        flowService.removeFlow(dpid, flowClassProviderService.getBroadcastDhcpGotoTableFlowClass().baseCookie());
        flowService.removeFlow(dpid, flowClassProviderService.getMacRoutingDhcpGotoTableFlowClass().baseCookie());
        flowService.removeFlow(dpid, flowClassProviderService.getIp6DropFlowClass().baseCookie());
    }

    /**
     * The add path strips port from ports before handing the set to each helper, and each helper
     * applies the same call again. The modify path below hands ports over unchanged and leaves the
     * stripping to the helpers.
     */
    public void addPortRedirectionsFlow(DataPathId dpid, BigPortNumber port, Set<BigPortNumber> ports, boolean arpToController) {
        addBroadcastRedirectionFlow(dpid, port, SetUtils.withoutElement(ports, port));
        addArpRedirectionFlow(dpid, port, SetUtils.withoutElement(ports, port), arpToController);
        addDhcpClientServerBroadcastFlow(dpid, port, SetUtils.withoutElement(ports, port));
    }

    public void modifyPortRedirectionsFlow(DataPathId dpid, BigPortNumber port, Set<BigPortNumber> ports,
                                           boolean arpToController) {
        // Each helper rebuilds its old flow with an empty port set, so no record of the previously
        // installed ports is needed.
        modifyBroadcastRedirectionFlow(dpid, port, ports);
        modifyArpRedirectionFlow(dpid, port, ports, arpToController);
        modifyDhcpClientServerBroadcastFlow(dpid, port, ports);
    }

    /**
     * arpToController must match the value given when the flows were added, because it is part of
     * the ARP flow that removeArpRedirectionFlow rebuilds.
     */
    public void removePortRedirectionsFlow(DataPathId dpid, BigPortNumber port, boolean arpToController) {
        removeBroadcastRedirectionFlow(dpid, port);
        removeArpRedirectionFlow(dpid, port, arpToController);
        removeDhcpClientServerBroadcastFlow(dpid, port);
    }

    /**
     * Clears the three MAC routing classes by their base cookie, with no offset, for every entry
     * on the switch at once rather than one entry at a time.
     */
    public void removeRoutingEntryFlows(DataPathId dataPathId) {
        flowService.removeFlow(dataPathId, flowClassProviderService.getMacRoutingFlowClass().baseCookie());
        flowService.removeFlow(dataPathId, flowClassProviderService.getMacRoutingArpFlowClass().baseCookie());
        flowService.removeFlow(dataPathId, flowClassProviderService.getMacRoutingDhcpFlowClass().baseCookie());
    }

    /**
     * Installs three flows per entry, all built with the entry's MAC address and port; the ARP
     * flow also depends on isDirectToDevice.
     */
    public void addRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {
        Flow macRoutingArpFlow = flowBuilderDefault.createMacRoutingArpFlow(
                arpEntry.getMacAddress(), arpEntry.getPort(), arpEntry.isDirectToDevice());
        Flow macRoutingDhcpServerClientFlow = flowBuilderDefault.createMacRoutingDhcpServerClientFlow(
                arpEntry.getMacAddress(), arpEntry.getPort());
        Flow macRoutingFlow = flowBuilderDefault.createMacRoutingFlow(arpEntry.getMacAddress(), arpEntry.getPort());
        flowService.addFlow(dataPathId, macRoutingArpFlow);
        flowService.addFlow(dataPathId, macRoutingDhcpServerClientFlow);
        flowService.addFlow(dataPathId, macRoutingFlow);
    }

    /**
     * Rebuilds the three flows from the entry's fields, so the entry must carry the values that
     * were used when adding.
     */
    public void removeRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {
        Flow macRoutingArpFlow = flowBuilderDefault.createMacRoutingArpFlow(
                arpEntry.getMacAddress(), arpEntry.getPort(), arpEntry.isDirectToDevice());
        Flow macRoutingDhcpServerClientFlow = flowBuilderDefault.createMacRoutingDhcpServerClientFlow(
                arpEntry.getMacAddress(), arpEntry.getPort());
        Flow macRoutingFlow = flowBuilderDefault.createMacRoutingFlow(arpEntry.getMacAddress(), arpEntry.getPort());
        flowService.removeFlow(dataPathId, macRoutingArpFlow);
        flowService.removeFlow(dataPathId, macRoutingDhcpServerClientFlow);
        flowService.removeFlow(dataPathId, macRoutingFlow);
    }

    /**
     * Delegates to flowService rather than to this class's addRoutingEntry and removeRoutingEntry.
     * The old entry is removed before the new one is added.
     */
    public void modifyRoutingEntry(DataPathId dataPathId, ArpEntry oldArpEntry, ArpEntry newArpEntry) {
        flowService.removeRoutingEntry(dataPathId, oldArpEntry);
        flowService.addRoutingEntry(dataPathId, newArpEntry);
    }

    /**
     * The switch comes from the connection point itself, so the caller passes no separate
     * DataPathId.
     */
    public void addFlowDisablingConnectionPoint(ConnectionPoint connectionPoint) {
        Flow flow = flowBuilderDefault.createPortDisablingFlow(connectionPoint.getPort());
        flowService.addFlow(connectionPoint.getDpid(), flow);
    }

    /**
     * Rebuilds the flow from the port alone, so any connection point with the same switch and port
     * removes it.
     */
    public void removeFlowDisablingConnectionPoint(ConnectionPoint connectionPoint) {
        Flow flow = flowBuilderDefault.createPortDisablingFlow(connectionPoint.getPort());
        flowService.removeFlow(connectionPoint.getDpid(), flow);
    }

    public void removePortDisablingFlows(DataPathId dpid) {
        // Uses the plain base cookie, whereas restoreSwitchState removes the port-disabling class
        // at base cookie plus one.
        flowService.removeFlow(dpid, flowClassProviderService.getPortDisablingFlowClass().baseCookie());
    }
}
