/*
 * Manages the OpenFlow rules for one switch setup, using a second flow builder and adding an IP
 * broadcast rule, a goto-table-200 rule and IP routing rules to what the parent installs. The
 * constructor lets the parent build its builder, then repoints flowBuilderDefault at a
 * FlowBuilderOldProvision. Because of this, per-port, broadcast and routing flows come from the
 * old builder, while the inherited ARP and DHCP goto-table flows still come from the parent's
 * flowBuilderProvision. Each add, remove or modify builds a Flow object and hands it to
 * FlowService. The remove and modify paths rebuild the same Flow from the same inputs, so they
 * depend on the builder being deterministic.
 */
package com.beltalio.spear.flow.manager;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.arp.model.ArpEntry;
import com.beltalio.spear.flow.api.FlowClassProviderService;
import com.beltalio.spear.flow.api.FlowService;
import com.beltalio.spear.flow.builder.FlowBuilderOldProvision;
import com.beltalio.spear.flow.model.Flow;
import com.beltalio.spear.utils.SetUtils;

import java.util.HashSet;
import java.util.Set;

public class FlowManagerOldProvision extends FlowManagerProvision {
    /**
     * Same object the constructor stores in flowBuilderDefault; it is kept under its concrete type
     * for the calls that go through FlowBuilderOldProvision, such as createGotoTable200 and
     * createIpRoutingFlow.
     */
    protected FlowBuilderOldProvision flowBuilderOldProvision;

    public FlowManagerOldProvision(FlowClassProviderService flowClassProviderService, FlowService flowService) {
        super(flowClassProviderService, flowService);
        flowBuilderOldProvision = new FlowBuilderOldProvision(flowClassProviderService);
        // This overwrites the value the super constructor just set. The inherited
        // flowBuilderProvision still points at the parent's own builder, so addArpGotoTableFlow
        // and the DHCP goto-table helpers keep using that builder.
        flowBuilderDefault = flowBuilderOldProvision;
    }

    /**
     * Does not call super; it repeats the parent's sequence and inserts the goto-table-200 flow
     * after the DHCP server-client flow and before the IPv6 drop flow, so the parent's list and
     * this one must be kept in step by hand.
     */
    public void initializeSwitch(DataPathId dataPathId) {
        addControllerRedirectionFlow(dataPathId);

        addArpGotoTableFlow(dataPathId);
        addDhcpClientServerBroadcastGotoTableFlow(dataPathId);
        addDhcpServerClientGotoTableFlow(dataPathId);
        addGotoTable200(dataPathId);
        addIp6DropFlow(dataPathId);
    }

    public void addGotoTable200(DataPathId dpid) {
        Flow flow = flowBuilderOldProvision.createGotoTable200();
        flowService.addFlow(dpid, flow);
    }

    public void addHPNormalTable100Miss(DataPathId dpid) {
        Flow flow = flowBuilderOldProvision.createHPNormalTable100Miss();
        flowService.addFlow(dpid, flow);
    }

    /**
     * The builder takes no arguments here, so the Flow it returns has the same inputs as the one
     * addHPNormalTable100Miss installed, and removal works without any stored state.
     */
    public void removeHPNormalTable100Miss(DataPathId dpid) {
        Flow flow = flowBuilderOldProvision.createHPNormalTable100Miss();
        flowService.removeFlow(dpid, flow);
    }

    /**
     * Removes flows by cookie in two groups: the first seven classes at base cookie plus one, the
     * last five at the base cookie itself. It differs from the parent in also clearing the IP
     * broadcast and goto-table-200 classes, which only this subclass installs.
     */
    public void restoreSwitchState(DataPathId dpid) {
        flowService.removeFlow(dpid,
                flowClassProviderService.getPortDisablingFlowClass().baseCookie() + 1L);
        flowService.removeFlow(dpid,
                flowClassProviderService.getBroadcastFlowClass().baseCookie() + 1L);
        flowService.removeFlow(dpid,
                flowClassProviderService.getIpBroadcastFlowClass().baseCookie() + 1L);
        flowService.removeFlow(dpid,
                flowClassProviderService.getMulticastFlowClass().baseCookie() + 1L);
        flowService.removeFlow(dpid,
                flowClassProviderService.getBroadcastDhcpFlowClass().baseCookie() + 1L);
        flowService.removeFlow(dpid,
                flowClassProviderService.getBroadcastArpFlowClass().baseCookie() + 1L);
        flowService.removeFlow(dpid,
                flowClassProviderService.getTableMissFlowClass().baseCookie() + 1L);
        // From here on the unshifted base cookie is passed; switching a class between the two
        // groups changes which cookie value is sent to removeFlow.
        flowService.removeFlow(dpid, flowClassProviderService.getArpGotoTableFlowClass().baseCookie());
        flowService.removeFlow(dpid, flowClassProviderService.getBroadcastDhcpGotoTableFlowClass().baseCookie());
        flowService.removeFlow(dpid, flowClassProviderService.getMacRoutingDhcpGotoTableFlowClass().baseCookie());
        flowService.removeFlow(dpid, flowClassProviderService.getGotoTable200FlowClass().baseCookie());
        flowService.removeFlow(dpid, flowClassProviderService.getIp6DropFlowClass().baseCookie());
    }

    /**
     * Adds three MAC-based flows for the entry's MAC address and port, in the order ARP, DHCP
     * server-to-client, then plain MAC routing. The ARP flow also depends on isDirectToDevice.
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

        // An entry without an IP address gets only the three MAC flows; with one, a fourth IP
        // routing flow to the same port is added.
        if (arpEntry.getIpAddress() != null) {
            Flow ipRoutingFlow = flowBuilderOldProvision.createIpRoutingFlow(arpEntry.getIpAddress(), arpEntry.getPort());
            flowService.addFlow(dataPathId, ipRoutingFlow);
        }
    }

    /**
     * Rebuilds the same four flows from the entry's fields, so the entry passed here must carry
     * the MAC, port, direct-to-device flag and IP that were used when adding. If the IP has since
     * become null, the IP routing flow is not rebuilt and so is not removed.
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

        if (arpEntry.getIpAddress() != null) {
            Flow ipRoutingFlow = flowBuilderOldProvision.createIpRoutingFlow(arpEntry.getIpAddress(), arpEntry.getPort());
            flowService.removeFlow(dataPathId, ipRoutingFlow);
        }
    }

    public void removeRoutingEntryFlows(DataPathId dataPathId) {
        // Unlike the parent, this also clears the IP routing class, which only this subclass's
        // addRoutingEntry installs.
        flowService.removeFlow(dataPathId, flowClassProviderService.getIpRoutingFlowClass().baseCookie());
        flowService.removeFlow(dataPathId, flowClassProviderService.getMacRoutingFlowClass().baseCookie());
        flowService.removeFlow(dataPathId, flowClassProviderService.getMacRoutingArpFlowClass().baseCookie());
        flowService.removeFlow(dataPathId, flowClassProviderService.getMacRoutingDhcpFlowClass().baseCookie());
    }

    /**
     * Overrides the parent to install a third, IP broadcast, flow alongside broadcast and
     * multicast. Because addPortRedirectionsFlow dispatches here, every port redirection on this
     * manager gets all three.
     */
    protected void addBroadcastRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
        Flow broadcastFlow = flowBuilderDefault.createBroadcastFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort));
        Flow multicastFlow = flowBuilderDefault.createMulticastFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort));
        Flow ipBroadcastFlow = flowBuilderDefault.createIpBroadcastFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort));
        flowService.addFlow(dpid, broadcastFlow);
        flowService.addFlow(dpid, multicastFlow);
        flowService.addFlow(dpid, ipBroadcastFlow);
    }

    protected void removeBroadcastRedirectionFlow(DataPathId dpid, BigPortNumber fromPort) {
        // Each flow is built with an empty port set, because only fromPort is known on removal;
        // modifyBroadcastRedirectionFlow uses the same empty-set shape for its old flows.
        Flow broadcastFlow = flowBuilderDefault.createBroadcastFlow(fromPort, new HashSet<>());
        Flow multicastFlow = flowBuilderDefault.createMulticastFlow(fromPort, new HashSet<>());
        Flow ipBroadcastFlow = flowBuilderDefault.createIpBroadcastFlow(fromPort, new HashSet<>());
        flowService.removeFlow(dpid, broadcastFlow);
        flowService.removeFlow(dpid, multicastFlow);
        flowService.removeFlow(dpid, ipBroadcastFlow);
    }

    /**
     * Each old flow is rebuilt with an empty port set, so the ports currently installed need not
     * be known. The new flow uses newPorts, and the three modifyFlow calls are issued per kind.
     */
    protected void modifyBroadcastRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> newPorts) {
        Flow oldBroadcastFlow = flowBuilderDefault.createBroadcastFlow(fromPort, new HashSet<>());
        Flow newBroadcastFlow = flowBuilderDefault.createBroadcastFlow(fromPort, SetUtils.withoutElement(newPorts, fromPort));
        Flow oldMulticastFlow = flowBuilderDefault.createMulticastFlow(fromPort, new HashSet<>());
        Flow newMulticastFlow = flowBuilderDefault.createMulticastFlow(fromPort, SetUtils.withoutElement(newPorts, fromPort));
        Flow oldIpBroadcastFlow = flowBuilderDefault.createIpBroadcastFlow(fromPort, new HashSet<>());
        Flow newIpBroadcastFlow = flowBuilderDefault.createIpBroadcastFlow(fromPort, SetUtils.withoutElement(newPorts, fromPort));
        flowService.modifyFlow(dpid, oldBroadcastFlow, newBroadcastFlow);
        flowService.modifyFlow(dpid, oldMulticastFlow, newMulticastFlow);
        flowService.modifyFlow(dpid, oldIpBroadcastFlow, newIpBroadcastFlow);
    }
}
