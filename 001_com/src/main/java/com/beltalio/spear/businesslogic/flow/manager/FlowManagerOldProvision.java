/*
 * Extends FlowManagerProvision to provision a switch through a fixed sequence of flows.
 * initializeSwitch installs a series of base flows, then adds or removes the DNS flows according
 * to a flag, then clears the switch lock and upgrade lock flows. The FlowBuilder creates each flow
 * and the FlowsManager receives it. A removal either rebuilds the flow from the same inputs or
 * names it by a cookie from the FlowClassProviderService. A routing entry maps to a MAC flow, a
 * MAC ARP flow and an optional IP routing flow. Broadcast redirection maps to a broadcast, a
 * multicast and an IP broadcast flow for each source port. isReady always returns true.
 */
package com.beltalio.spear.businesslogic.flow.manager;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.businesslogic.arp.model.ArpEntry;
import com.beltalio.spear.businesslogic.flow.builder.FlowBuilder;
import com.beltalio.spear.businesslogic.flow.classprovider.FlowClassProviderService;
import com.beltalio.spear.businesslogic.flow.database.FlowsManager;
import com.beltalio.spear.businesslogic.flow.model.Flow;
import com.beltalio.spear.utils.SetUtils;

import java.util.HashSet;
import java.util.Set;

public class FlowManagerOldProvision extends FlowManagerProvision {
    public FlowManagerOldProvision(FlowClassProviderService flowClassProviderService, FlowsManager flowsManager,
                                   FlowBuilder flowBuilder) {
        super(flowClassProviderService, flowsManager, flowBuilder);
    }

    @Override
    public void initializeSwitch(DataPathId dataPathId, boolean copyDnsToController) {
        // Apart from addGotoTable200, the steps of this sequence are inherited helpers. Every base
        // flow is handed to the FlowsManager before the DNS choice is made and before any lock is
        // lifted.
        addTableMissDropFlow(dataPathId);
        addControllerRedirectionFlow(dataPathId);
        addArpGotoTableFlow(dataPathId);
        addDhcpClientServerBroadcastGotoTableFlow(dataPathId);
        addDhcpServerClientGotoTableFlow(dataPathId);
        addGotoTable200(dataPathId);
        addIp6DropFlow(dataPathId);
        addDhcpServerClientFlow(dataPathId);
        // Both branches act on DNS. Calling initializeSwitch again with the flag flipped therefore
        // adds or takes away the DNS and DNS-from-server flows instead of keeping the earlier
        // state.
        if (copyDnsToController) {
            addDnsFlow(dataPathId);
            addDnsFromServerFlow(dataPathId);
        } else {
            removeDnsFlow(dataPathId);
            removeDnsFromServerFlow(dataPathId);
        }

        // The locks are lifted only as the last step, after every base flow above has been handed
        // over.
        removeChangesSwitchLockFlow(dataPathId);
        removeUpgradeLockFlow(dataPathId);
    }

    public void addGotoTable200(DataPathId dataPathId) {

        // The builder's goto-table-200 flow is added through the three-argument addFlow with
        // false, not the four-argument form used by the lock flows in FlowManagerNull.
        Flow flow = flowBuilder.createGotoTable200FromTable100();
        flowsManager.addFlow(dataPathId, flow, false);

    }

    @Override
    public void restoreSwitchState(DataPathId dataPathId) {
        // Flows are removed by cookie alone. The first eight classes are removed at their base
        // cookie plus one: a class with base B loses only the flow with cookie B + 1.
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getPortDisablingFlowClass().baseCookie() + 1);
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getBroadcastFlowClass().baseCookie() + 1);
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getIpBroadcastFlowClass().baseCookie() + 1);
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getMulticastFlowClass().baseCookie() + 1);
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getBroadcastDhcpFlowClass().baseCookie() + 1);
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getBroadcastArpFlowClass().baseCookie() + 1);
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getTableMissIPv4FlowClass().baseCookie() + 1);
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getTableMissFlowClass().baseCookie() + 1);
        // From here on the base cookie is used unchanged, so for a base B only a flow with cookie
        // B is named.
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getArpGotoTableFlowClass().baseCookie());
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getBroadcastDhcpGotoTableFlowClass().baseCookie());
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getMacRoutingDhcpGotoTableFlowClass().baseCookie());
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getGotoTable200FlowClass().baseCookie());
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getIp6DropFlowClass().baseCookie());
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getDhcpFlowClass().baseCookie());
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getDnsFlowClass().baseCookie());
    }

    @Override
    public void addRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {

        // Both MAC flows are always built. The ARP one also takes the entry's isDirectToDevice
        // flag.
        Flow macRoutingArpFlow = flowBuilder.createMacRoutingArpFlow(arpEntry.getMacAddress(), arpEntry.getPort(), arpEntry.isDirectToDevice());
        Flow macRoutingFlow = flowBuilder.createMacRoutingFlow(arpEntry.getMacAddress(), arpEntry.getPort());
        flowsManager.addFlow(dataPathId, macRoutingArpFlow, false);
        flowsManager.addFlow(dataPathId, macRoutingFlow, false);
        // The IP routing flow is added only when the entry carries an IP address, so an entry with
        // just a MAC and a port yields two flows instead of three.
        if (arpEntry.getIpAddress() != null){
            Flow ipRoutingFlow = flowBuilder.createIpRoutingFlow(arpEntry.getIpAddress(),arpEntry.getPort());
            flowsManager.addFlow(dataPathId,ipRoutingFlow,false);
        }

    }
    @Override
    public void removeRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {
        // Removal rebuilds the flows from the same entry fields that addRoutingEntry uses. The
        // rebuilt flows equal the installed ones only if the entry passed in has the same MAC,
        // port and isDirectToDevice flag as the one added.
        Flow macRoutingArpFlow = flowBuilder.createMacRoutingArpFlow(arpEntry.getMacAddress(), arpEntry.getPort(), arpEntry.isDirectToDevice());
        Flow macRoutingFlow = flowBuilder.createMacRoutingFlow(arpEntry.getMacAddress(), arpEntry.getPort());
        flowsManager.removeFlow(dataPathId, macRoutingArpFlow);
        flowsManager.removeFlow(dataPathId, macRoutingFlow);
        // This is the same null check as in addRoutingEntry, so an entry without an IP never tries
        // to remove an IP routing flow.
        if (arpEntry.getIpAddress() != null){
            Flow ipRoutingFlow = flowBuilder.createIpRoutingFlow(arpEntry.getIpAddress(),arpEntry.getPort());
            flowsManager.removeFlow(dataPathId,ipRoutingFlow);
        }
    }

    @Override
    public void removeRoutingEntryFlows(DataPathId dataPathId) {
        // Routing flows are removed by the base cookie of each of the three routing classes rather
        // than entry by entry, so no ArpEntry is needed.
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getIpRoutingFlowClass().baseCookie());
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getMacRoutingFlowClass().baseCookie());
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getMacRoutingArpFlowClass().baseCookie());
    }
    @Override
    protected void addBroadcastRedirectionFlow(DataPathId dataPathId, BigPortNumber sourcePort, Set<BigPortNumber> destinationPorts) {
        // Each flow's destination set drops the source port: source 3 with destinations {1, 3, 5}
        // yields flows towards {1, 5}. withoutElement is called once per flow with the same
        // arguments.
        Flow broadcastFlow = flowBuilder.createBroadcastFlow(sourcePort, SetUtils.withoutElement(destinationPorts, sourcePort));
        Flow multicastFlow = flowBuilder.createMulticastFlow(sourcePort, SetUtils.withoutElement(destinationPorts, sourcePort));
        Flow ipBroadcastFlow = flowBuilder.createIpBroadcastFlow(sourcePort, SetUtils.withoutElement(destinationPorts, sourcePort));

        // The three kinds are added in this order: broadcast, multicast, IP broadcast. Each uses
        // the three-argument addFlow with false.
        flowsManager.addFlow(dataPathId, broadcastFlow, false);
        flowsManager.addFlow(dataPathId, multicastFlow, false);
        flowsManager.addFlow(dataPathId, ipBroadcastFlow, false);
    }

    @Override
    protected void removeBroadcastRedirectionFlow(DataPathId dataPathId, BigPortNumber sourcePort) {
        // Each flow for removal is built with an empty destination set, so the caller supplies
        // only the source port.
        Flow broadcastFlow = flowBuilder.createBroadcastFlow(sourcePort, new HashSet<>());
        Flow multicastFlow = flowBuilder.createMulticastFlow(sourcePort, new HashSet<>());
        Flow ipBroadcastFlow = flowBuilder.createIpBroadcastFlow(sourcePort, new HashSet<>());

        flowsManager.removeFlow(dataPathId, broadcastFlow);
        flowsManager.removeFlow(dataPathId, multicastFlow);
        flowsManager.removeFlow(dataPathId, ipBroadcastFlow);
    }

    @Override
    protected void modifyBroadcastRedirectionFlow(DataPathId dataPathId, BigPortNumber sourcePort, Set<BigPortNumber> newDestinationPorts) {
        // Each old flow is built with an empty destination set, as in
        // removeBroadcastRedirectionFlow. Each new flow gets newDestinationPorts without the
        // source port.
        Flow oldBroadcastFlow = flowBuilder.createBroadcastFlow(sourcePort, new HashSet<>());
        Flow newBroadcastFlow = flowBuilder.createBroadcastFlow(sourcePort, SetUtils.withoutElement(newDestinationPorts, sourcePort));
        Flow oldMulticastFlow = flowBuilder.createMulticastFlow(sourcePort, new HashSet<>());
        Flow newMulticastFlow = flowBuilder.createMulticastFlow(sourcePort, SetUtils.withoutElement(newDestinationPorts, sourcePort));
        Flow oldIpBroadcastFlow = flowBuilder.createIpBroadcastFlow(sourcePort, new HashSet<>());

        Flow newIpBroadcastFlow = flowBuilder.createIpBroadcastFlow(sourcePort, SetUtils.withoutElement(newDestinationPorts, sourcePort));

        // Each modifyFlow call pairs the old and new flow of one kind, in the same order the kinds
        // are added.
        flowsManager.modifyFlow(dataPathId, oldBroadcastFlow, newBroadcastFlow);
        flowsManager.modifyFlow(dataPathId, oldMulticastFlow, newMulticastFlow);
        flowsManager.modifyFlow(dataPathId, oldIpBroadcastFlow, newIpBroadcastFlow);
    }

    @Override
    public boolean isReady(DataPathId datapathId) {
        // Reports every switch as ready, whatever datapath id is given.
        return true;
    }
}
