/*
 * Turns switch-level intents into flow rules on a given datapath and installs, modifies or removes
 * them: switch setup, redirecting broadcast, ARP and DHCP traffic between ports, MAC routing
 * entries, port blocking and lock rules. Each operation asks the FlowBuilder for the matching rule
 * and hands it to the FlowsManager. Bulk removals pass a flow class's base cookie from the
 * FlowClassProviderService instead, sometimes with a bit mask. Remove and modify paths rebuild the
 * installed rule, using the source port and an empty target set, and address the installed rule
 * through that rebuilt rule or its cookie. The three collaborators are set once at construction
 * and shared with subclasses; some interface methods here do nothing or return a fixed value.
 */
package com.beltalio.spear.businesslogic.flow.manager;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.TableId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.arp.model.ArpEntry;
import com.beltalio.spear.businesslogic.flow.builder.FlowBuilder;
import com.beltalio.spear.businesslogic.flow.classprovider.FlowClassProviderService;
import com.beltalio.spear.businesslogic.flow.database.FlowsManager;
import com.beltalio.spear.businesslogic.flow.model.Flow;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.model.IpAddressGroup;
import com.beltalio.spear.utils.SetUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Base FlowManager that works only through calls on the three collaborators below. Its protected
 * helpers group the steps for each traffic type, and the public port-redirection methods combine
 * them.
 */
public class FlowManagerBase implements FlowManager {

    /**
     * Supplies flow classes whose base cookies address whole groups of rules in bulk removals.
     */
    protected FlowClassProviderService flowClassProviderService;
    /**
     * Receives every add, modify, refresh and remove call; this class keeps no flow state of its
     * own.
     */
    protected FlowsManager flowsManager;
    /**
     * Builds each rule. The same builder call with the same arguments installs a rule and later
     * rebuilds it to address it for removal, so those arguments must stay stable between the two.
     */
    protected FlowBuilder flowBuilder;

    /**
     * Stores the collaborators as given without null checks, so a null argument only fails on
     * first use.
     */
    public FlowManagerBase(FlowClassProviderService flowClassProviderService, FlowsManager flowsManager, FlowBuilder flowBuilder) {
        this.flowClassProviderService = flowClassProviderService;
        this.flowsManager = flowsManager;
        this.flowBuilder = flowBuilder;
    }

    // <editor-fold defaultstate="collapsed" desc="Broadcast">
    protected void addBroadcastRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
        // The source port is dropped from the targets so flooded frames are not sent back out
        // where they came in; for fromPort 3 and toPorts {1, 2, 3}, both rules get {1, 2}.
        Flow broadcastFlow = this.flowBuilder.createBroadcastFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort));
        Flow multicastFlow = this.flowBuilder.createMulticastFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort));
        // Broadcast and multicast rules are installed as a pair, and the remove and modify helpers
        // below also handle them as a pair.
        this.flowsManager.addFlow(dpid, broadcastFlow, false);
        this.flowsManager.addFlow(dpid, multicastFlow, false);
    }

    protected void removeBroadcastRedirectionFlow(DataPathId dpid, BigPortNumber fromPort) {
        // Built with an empty target set only to rebuild the rule for this source port; the
        // broadcast rule is then removed by its cookie, while the multicast rule is removed
        // through the rule object.
        Flow broadcastFlow = this.flowBuilder.createBroadcastFlow(fromPort, new HashSet<>());
        Flow multicastFlow = this.flowBuilder.createMulticastFlow(fromPort, new HashSet<>());
        this.flowsManager.removeFlow(dpid, broadcastFlow.getCookie());
        this.flowsManager.removeFlow(dpid, multicastFlow);
    }

    protected void removeBroadcastRedirectionFlows(DataPathId dpid) {
        // The mask ~0xFFFFFFFFFFFFL has only its top 16 bits set, so, read as a cookie mask, it
        // pairs the class base cookie with free low 48 bits; the same masked call is repeated for
        // multicast.
        this.flowsManager.removeFlow(dpid, this.flowClassProviderService.getBroadcastFlowClass().baseCookie(), ~0xFFFFFFFFFFFFL);
        this.flowsManager.removeFlow(dpid, this.flowClassProviderService.getMulticastFlowClass().baseCookie(), ~0xFFFFFFFFFFFFL);
    }

    protected void modifyBroadcastRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> newPorts) {
        // The old rules are rebuilt with empty targets to address the installed ones; the new
        // rules carry the updated targets minus the source port.
        Flow oldBroadcastFlow = this.flowBuilder.createBroadcastFlow(fromPort, new HashSet<>());
        Flow newBroadcastFlow = this.flowBuilder.createBroadcastFlow(fromPort, SetUtils.withoutElement(newPorts, fromPort));
        Flow oldMulticastFlow = this.flowBuilder.createMulticastFlow(fromPort, new HashSet<>());
        Flow newMulticastFlow = this.flowBuilder.createMulticastFlow(fromPort, SetUtils.withoutElement(newPorts, fromPort));
        // Broadcast is modified by cookie with -1L, which has all 64 bits set, while multicast is
        // modified through the old rule object; keep this pairing in step with the add and remove
        // helpers above.
        this.flowsManager.modifyFlow(dpid, oldBroadcastFlow.getCookie(), -1L, newBroadcastFlow);
        this.flowsManager.modifyFlow(dpid, oldMulticastFlow, newMulticastFlow, false);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Table miss">
    protected void addTableMissDropFlow(DataPathId dpid) {
        // The table-miss drop and the IPv6 drop below are added with true, while the redirection
        // rules pass false.
        Flow flow = this.flowBuilder.createTableMissDropFlow();
        this.flowsManager.addFlow(dpid, flow, true);
    }

    protected void addControllerRedirectionFlow(DataPathId dpid) {
        // initializeSwitch does not install this IPv4 table-miss rule; restoreSwitchState removes
        // it by its class base cookie plus one.
        Flow flow = this.flowBuilder.createTableMissIPv4RedirectionFlow();
        this.flowsManager.addFlow(dpid, flow, false);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ARP">
    protected void addArpRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> toPorts, boolean toController) {
        // toController is passed to the builder, so modifyArpRedirectionFlow and
        // removeArpRedirectionFlow must receive the same value to rebuild the same rule.
        Flow flow = this.flowBuilder.createArpFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort), toController);
        this.flowsManager.addFlow(dpid, flow, false);
    }

    protected void modifyArpRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> newPorts, boolean toController) {
        Flow oldFlow = this.flowBuilder.createArpFlow(fromPort, new HashSet<>(), toController);
        Flow newFlow = this.flowBuilder.createArpFlow(fromPort, SetUtils.withoutElement(newPorts, fromPort), toController);
        // ARP uses the three-argument modifyFlow overload with old and new rule objects, unlike
        // the broadcast pair.
        this.flowsManager.modifyFlow(dpid, oldFlow, newFlow);
    }

    protected void removeArpRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, boolean toController) {
        Flow flow = this.flowBuilder.createArpFlow(fromPort, new HashSet<>(), toController);
        // Removed by the rebuilt rule's cookie only.
        this.flowsManager.removeFlow(dpid, flow.getCookie());
    }

    protected void removeArpRedirectionFlows(DataPathId dpid) {
        // Same top-16-bit mask as the broadcast bulk removal, applied to the ARP broadcast class.
        this.flowsManager.removeFlow(dpid, flowClassProviderService.getBroadcastArpFlowClass().baseCookie(), ~0xFFFFFFFFFFFFL);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="DHCP">
    protected void addDhcpClientServerBroadcastFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
        // The source port is excluded from the targets, as in the broadcast case.
        Flow dhcpClientServerBroadcastFlow = this.flowBuilder.createDhcpClientServerBroadcastFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort));
        this.flowsManager.addFlow(dpid, dhcpClientServerBroadcastFlow, false);
    }

    protected void modifyDhcpClientServerBroadcastFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> newPorts) {
        // The old rule is rebuilt with empty targets to address the installed one for this source
        // port.
        Flow oldFlow = flowBuilder.createDhcpClientServerBroadcastFlow(fromPort, new HashSet<>());
        Flow newFlow = flowBuilder.createDhcpClientServerBroadcastFlow(fromPort, SetUtils.withoutElement(newPorts, fromPort));
        this.flowsManager.modifyFlow(dpid, oldFlow, newFlow);
    }

    protected void removeDhcpClientServerBroadcastFlow(DataPathId dpid, BigPortNumber fromPort) {
        Flow dhcpClientServerBroadcastFlow = this.flowBuilder.createDhcpClientServerBroadcastFlow(fromPort, new HashSet<>());
        // Removed through the rebuilt rule object rather than its cookie.
        this.flowsManager.removeFlow(dpid, dhcpClientServerBroadcastFlow);
    }

    protected void removeDhcpClientServerBroadcastFlows(DataPathId dpid) {
        // Bulk removal with the top-16-bit mask for the DHCP broadcast class.
        this.flowsManager.removeFlow(dpid, flowClassProviderService.getBroadcastDhcpFlowClass().baseCookie(), ~0xFFFFFFFFFFFFL);
    }

    protected void addDhcpServerClientFlow(DataPathId dpid) {
        // Takes no port, so this is one rule per switch; initializeSwitch adds it.
        Flow flow = this.flowBuilder.createDhcpServerClientFlow();
        this.flowsManager.addFlow(dpid, flow, false);
    }

    protected void removeDhcpServerClientFlow(DataPathId dpid) {
        Flow flow = this.flowBuilder.createDhcpServerClientFlow();
        // Removal rebuilds the same builder output as the add, since the rule takes no arguments.
        this.flowsManager.removeFlow(dpid, flow);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="IPv6">
    protected void addIp6DropFlow(DataPathId dpid) {
        // Installed by initializeSwitch and removed in restoreSwitchState by the IPv6 drop class
        // base cookie.
        Flow ip6DropFlow = this.flowBuilder.createIP6DropFlow();
        this.flowsManager.addFlow(dpid, ip6DropFlow, true);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Switch initialization/state & locks">
    @Override
    public void initializeSwitches() {
        // do nothing
    }

    @Override
    public void initializeSwitch(DataPathId dataPathId, boolean copyDnsToController) {
        // Drop rules go in first, the table-miss drop and then the IPv6 drop, followed by the DHCP
        // server-client rule.
        addTableMissDropFlow(dataPathId);
        addIp6DropFlow(dataPathId);
        addDhcpServerClientFlow(dataPathId);
        // Both branches act, so running this again with the opposite flag moves the switch to the
        // requested DNS state instead of leaving earlier DNS rules in place.
        if (copyDnsToController) {
            addDnsFlow(dataPathId);
            addDnsFromServerFlow(dataPathId);
        } else {
            removeDnsFlow(dataPathId);
            removeDnsFromServerFlow(dataPathId);
        }
        // Lock rules are cleared last, so an initialized switch is left without the changes-switch
        // and upgrade lock rules.
        removeChangesSwitchLockFlow(dataPathId);
        removeUpgradeLockFlow(dataPathId);
    }

    @Override
    public void restoreSwitchState(DataPathId dpid) {
        // Removes by three kinds of address. The exact cookie base+1 is used for port disabling,
        // IPv4 table miss and table miss. The masked base cookie is used for the four
        // broadcast-style classes. The plain base cookie is used for IPv6 drop, DHCP, DNS and
        // hosts isolation. Lock rules are not touched here.
        flowsManager.removeFlow(dpid, flowClassProviderService.getPortDisablingFlowClass().baseCookie() + 1);
        flowsManager.removeFlow(dpid, flowClassProviderService.getBroadcastFlowClass().baseCookie(), ~0xFFFFFFFFFFFFL);
        flowsManager.removeFlow(dpid, flowClassProviderService.getMulticastFlowClass().baseCookie(), ~0xFFFFFFFFFFFFL);
        flowsManager.removeFlow(dpid, flowClassProviderService.getBroadcastDhcpFlowClass().baseCookie(), ~0xFFFFFFFFFFFFL);
        flowsManager.removeFlow(dpid, flowClassProviderService.getBroadcastArpFlowClass().baseCookie(), ~0xFFFFFFFFFFFFL);
        flowsManager.removeFlow(dpid, flowClassProviderService.getTableMissIPv4FlowClass().baseCookie() + 1);
        flowsManager.removeFlow(dpid, flowClassProviderService.getTableMissFlowClass().baseCookie() + 1);
        flowsManager.removeFlow(dpid, flowClassProviderService.getIp6DropFlowClass().baseCookie());
        flowsManager.removeFlow(dpid, flowClassProviderService.getDhcpFlowClass().baseCookie());
        flowsManager.removeFlow(dpid, flowClassProviderService.getDnsFlowClass().baseCookie());
        flowsManager.removeFlow(dpid, flowClassProviderService.getHostsIsolationFlowClass().baseCookie());
    }

    @Override
    public void addChangesSwitchLockFlow(DataPathId dpid) {
        // One rule object is reused for two tables: first table 0 with its built cookie, then
        // table 100 with that cookie plus 100; both get the configured hard timeout.
        Flow switchLockFlow = flowBuilder.createChangesSwitchLockFlow();
        switchLockFlow.setTableId(TableId.valueOf(0));
        switchLockFlow.setCookie(switchLockFlow.getCookie() + 0);
        switchLockFlow.setHardTimeout(SpearConfig.getChangesSwitchFlowLockHardTimeout());
        flowsManager.addFlow(dpid, switchLockFlow, true, false);
        switchLockFlow.setTableId(TableId.valueOf(100));
        // The offset is added to the cookie already set on the object; a built cookie of 0x10 goes
        // in as 0x10 for table 0 and as 0x74 for table 100.
        switchLockFlow.setCookie(switchLockFlow.getCookie() + 100);
        switchLockFlow.setHardTimeout(SpearConfig.getChangesSwitchFlowLockHardTimeout());
        flowsManager.addFlow(dpid, switchLockFlow, true, false);
    }

    @Override
    public void removeChangesSwitchLockFlow(DataPathId dpid) {
        // The base cookie is ANDed with ~0xFFFFFFFFFFFFL, which clears its low 48 bits, where the
        // +100 table offset lies; a base of 0x0003000000000064 is passed as 0x0003000000000000.
        flowsManager.removeFlow(dpid, flowClassProviderService.getChangesSwitchLockFlowClass().baseCookie() & ~0xFFFFFFFFFFFFL, false, true);
    }

    @Override
    public void addChangesPortLockFlow(DataPathId dpid, BigPortNumber port) {
        // Per-port lock added with the same (true, false) flags as the switch lock; the remove
        // method rebuilds it from the port and passes (false, true).
        Flow portLockFlow = flowBuilder.createChangesPortLockFlow(port);
        flowsManager.addFlow(dpid, portLockFlow, true, false);
    }

    @Override
    public void removeChangesPortLockFlow(DataPathId dpid, BigPortNumber port) {
        Flow portLockFlow = flowBuilder.createChangesPortLockFlow(port);
        flowsManager.removeFlow(dpid, portLockFlow, false, true);
    }

    @Override
    public void addHardLockFlow(DataPathId dpid) {
        // The hard lock is added with (true, true), unlike the changes locks, and removed with the
        // two-argument removeFlow.
        Flow lockFlow = this.flowBuilder.createHardLockFlow();
        this.flowsManager.addFlow(dpid, lockFlow, true, true);
    }

    @Override
    public void removeHardLockFlow(DataPathId dpid) {
        Flow lockFlow = this.flowBuilder.createHardLockFlow();
        this.flowsManager.removeFlow(dpid, lockFlow);
    }

    @Override
    public void addUpgradeLockFlow(DataPathId dpid) {
        // Both overloads, switch-wide and per port, add their lock with (true, true).
        Flow lockFlow = this.flowBuilder.createUpgradeLockFlow();
        this.flowsManager.addFlow(dpid, lockFlow, true, true);
    }

    @Override
    public void addUpgradeLockFlow(DataPathId dpid, BigPortNumber port) {
        Flow lockFlow = this.flowBuilder.createUpgradeLockFlow(port);
        this.flowsManager.addFlow(dpid, lockFlow, true, true);
    }

    @Override
    public void removeUpgradeLockFlow(DataPathId dpid) {
        // The configured upgrade lock cookie is ANDed with ~0xFFFFFFFFFL, which clears its low 36
        // bits, fewer than the 48 cleared for the changes-switch lock.
        flowsManager.removeFlow(dpid, SpearConfig.getUpgradeLockCookie() & ~0xFFFFFFFFFL, true, true);
    }

    @Override
    public void addHostsIsolationFlow(DataPathId dpid, IpAddressGroup firstGroup, IpAddressGroup secondGroup) {
        // One rule per direction. When both groups are equal, the reverse rule would be built from
        // the same arguments, so it is skipped; removal below follows the same rule.
        Flow firstDirectionFlow = flowBuilder.createHostsIsolationFlow(firstGroup, secondGroup);
        flowsManager.addFlow(dpid, firstDirectionFlow, true);
        if (!firstGroup.equals(secondGroup)) {
            Flow secondDirectionFlow = flowBuilder.createHostsIsolationFlow(secondGroup, firstGroup);
            flowsManager.addFlow(dpid, secondDirectionFlow, true);
        }
    }

    @Override
    public void removeHostsIsolationFlow(DataPathId dpid, IpAddressGroup firstGroup, IpAddressGroup secondGroup) {
        Flow firstDirectionFlow = flowBuilder.createHostsIsolationFlow(firstGroup, secondGroup);
        flowsManager.removeFlow(dpid, firstDirectionFlow);
        if (!firstGroup.equals(secondGroup)) {
            Flow secondDirectionFlow = flowBuilder.createHostsIsolationFlow(secondGroup, firstGroup);
            flowsManager.removeFlow(dpid, secondDirectionFlow);
        }
    }

    @Override
    public void addConnectionTestFlow(DataPathId dpid, IpAddress ipAddress) {
        // The rule depends only on the IP address, so removal rebuilds it from the same address.
        Flow connectionTestFlow = flowBuilder.createConnectionTestFlow(ipAddress);
        this.flowsManager.addFlow(dpid, connectionTestFlow, false);
    }

    @Override
    public void removeConnectionTestFlow(DataPathId dpid, IpAddress ipAddress) {
        Flow connectionTestFlow = flowBuilder.createConnectionTestFlow(ipAddress);
        this.flowsManager.removeFlow(dpid, connectionTestFlow);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Port redirections">
    @Override
    public void addPortRedirectionsFlow(DataPathId dpid, BigPortNumber port, Set<BigPortNumber> ports, boolean arpToController) {
        // Strips the port before calling the helpers, which strip it again; removing an absent
        // element leaves the set unchanged, so the targets are the same either way.
        addBroadcastRedirectionFlow(dpid, port, SetUtils.withoutElement(ports, port));
        addArpRedirectionFlow(dpid, port, SetUtils.withoutElement(ports, port), arpToController);
        addDhcpClientServerBroadcastFlow(dpid, port, SetUtils.withoutElement(ports, port));
    }

    @Override
    public void modifyPortRedirectionsFlow(DataPathId dpid, BigPortNumber port, Set<BigPortNumber> ports, boolean arpToController) {
        // Modify passes the raw set and relies on each helper to drop the port.
        modifyBroadcastRedirectionFlow(dpid, port, ports);
        modifyArpRedirectionFlow(dpid, port, ports, arpToController);
        modifyDhcpClientServerBroadcastFlow(dpid, port, ports);
    }

    @Override
    public void removePortRedirectionsFlow(DataPathId dpid, BigPortNumber port, boolean arpToController) {
        // Only rules for this source port go; removePortRedirectionsFlows below clears all three
        // classes for the switch with masked cookies.
        removeBroadcastRedirectionFlow(dpid, port);
        // arpToController must match the value used when adding, since it is part of the rebuilt
        // ARP rule.
        removeArpRedirectionFlow(dpid, port, arpToController);
        removeDhcpClientServerBroadcastFlow(dpid, port);
    }

    @Override
    public void removePortRedirectionsFlows(DataPathId dpid) {
        removeBroadcastRedirectionFlows(dpid);
        removeArpRedirectionFlows(dpid);
        removeDhcpClientServerBroadcastFlows(dpid);
    }

    @Override
    public void removeRoutingEntryFlows(DataPathId dataPathId) {
        // Removes by the plain base cookie of each MAC routing class rather than rebuilding
        // individual entries.
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getMacRoutingFlowClass().baseCookie());
        flowsManager.removeFlow(dataPathId, flowClassProviderService.getMacRoutingArpFlowClass().baseCookie());
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Routing">
    @Override
    public void addRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {
        // Both rules come from the entry's MAC address and port, and the ARP variant also depends
        // on isDirectToDevice; the ARP rule is added before the MAC rule, and removeRoutingEntry
        // removes them in the same order.
        Flow macRoutingFlow = this.flowBuilder.createMacRoutingFlow(arpEntry.getMacAddress(), arpEntry.getPort());
        Flow macRoutingArpFlow = this.flowBuilder.createMacRoutingArpFlow(arpEntry.getMacAddress(), arpEntry.getPort(), arpEntry.isDirectToDevice());
        flowsManager.addFlow(dataPathId, macRoutingArpFlow, false);
        flowsManager.addFlow(dataPathId, macRoutingFlow, false);
    }

    @Override
    public void removeRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {
        // Needs an entry with the same MAC, port and direct flag as the one added, so that the
        // rebuilt rules address the installed ones.
        Flow macRoutingArpFlow = this.flowBuilder.createMacRoutingArpFlow(arpEntry.getMacAddress(), arpEntry.getPort(), arpEntry.isDirectToDevice());
        Flow macRoutingFlow = this.flowBuilder.createMacRoutingFlow(arpEntry.getMacAddress(), arpEntry.getPort());
        flowsManager.removeFlow(dataPathId, macRoutingArpFlow);
        flowsManager.removeFlow(dataPathId, macRoutingFlow);
    }

    @Override
    public void modifyRoutingEntry(DataPathId dataPathId, ArpEntry oldArpEntry, ArpEntry newArpEntry) {
        // Remove comes before add: if both entries build the same rules, the reverse order would
        // delete the rules just added.
        removeRoutingEntry(dataPathId, oldArpEntry);
        addRoutingEntry(dataPathId, newArpEntry);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Routers blocking">
    @Override
    public void addFlowsBlockingPortToRouter(ConnectionPoint connectionPoint, MacAddress routerMacAddress) {
        // Three rules for the port, all added with true; routerMacAddress is used only by the
        // MAC-disabling rule.
        Flow flowBroadcast = this.flowBuilder.createPortBroadcastDisablingFlow(connectionPoint.getPort());
        Flow flowMulticast = this.flowBuilder.createPortMulticastDisablingFlow(connectionPoint.getPort());
        Flow flowMac = this.flowBuilder.createPortMacDisablingFlow(connectionPoint.getPort(), routerMacAddress);
        this.flowsManager.addFlow(connectionPoint.getDpid(), flowBroadcast, true);
        this.flowsManager.addFlow(connectionPoint.getDpid(), flowMulticast, true);
        this.flowsManager.addFlow(connectionPoint.getDpid(), flowMac, true);
    }

    @Override
    public void removeFlowsBlockingPort(ConnectionPoint connectionPoint) {
        Flow flowBroadcast = this.flowBuilder.createPortBroadcastDisablingFlow(connectionPoint.getPort());
        Flow flowMulticast = this.flowBuilder.createPortMulticastDisablingFlow(connectionPoint.getPort());
        // Also removes the full port-disabling rule from addFlowDisablingConnectionPoint, which
        // addFlowsBlockingPortToRouter does not install.
        Flow flowBlockAll = this.flowBuilder.createPortDisablingFlow(connectionPoint.getPort());
        this.flowsManager.removeFlow(connectionPoint.getDpid(), flowBroadcast);
        this.flowsManager.removeFlow(connectionPoint.getDpid(), flowMulticast);
        this.flowsManager.removeFlow(connectionPoint.getDpid(), flowBlockAll);
        // No router MAC is given here, so MAC-disabling rules are removed by the class base cookie
        // instead of being rebuilt.
        this.flowsManager.removeFlow(connectionPoint.getDpid(), flowClassProviderService.getPortMacDisablingFlowClass().baseCookie());
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Port disabling">
    @Override
    public void addFlowDisablingConnectionPoint(ConnectionPoint connectionPoint) {
        // Removed by removeFlowsBlockingPort for the same port or by removePortDisablingFlows for
        // the whole switch.
        Flow flow = this.flowBuilder.createPortDisablingFlow(connectionPoint.getPort());
        this.flowsManager.addFlow(connectionPoint.getDpid(), flow, true);
    }

    @Override
    public void addTemporarilyPortBlockForDnsFlow(ConnectionPoint connectionPoint, int hardTimeoutSec) {
        // The client-side and server-side rules share hardTimeoutSec and the (true, false) flags;
        // the DHCP method below has the same shape, while ARP uses a single rule.
        Flow flow = this.flowBuilder.createTemporarilyPortBlockForDnsFromClientFlow(connectionPoint.getPort(), hardTimeoutSec);
        this.flowsManager.addFlow(connectionPoint.getDpid(), flow, true, false);
        flow = this.flowBuilder.createTemporarilyPortBlockForDnsFromServerFlow(connectionPoint.getPort(), hardTimeoutSec);
        this.flowsManager.addFlow(connectionPoint.getDpid(), flow, true, false);
    }

    @Override
    public void addTemporarilyPortBlockForDhcpFlow(ConnectionPoint connectionPoint, int hardTimeoutSec) {
        Flow flow = this.flowBuilder.createTemporarilyPortBlockForDhcpFromClientFlow(connectionPoint.getPort(), hardTimeoutSec);
        this.flowsManager.addFlow(connectionPoint.getDpid(), flow, true, false);
        flow = this.flowBuilder.createTemporarilyPortBlockForDhcpFromServerFlow(connectionPoint.getPort(), hardTimeoutSec);
        this.flowsManager.addFlow(connectionPoint.getDpid(), flow, true, false);
    }

    @Override
    public void addTemporarilyPortBlockForArpFlow(ConnectionPoint connectionPoint, int hardTimeoutSec) {
        Flow flow = this.flowBuilder.createTemporarilyPortBlockForArpFlow(connectionPoint.getPort(), hardTimeoutSec);
        this.flowsManager.addFlow(connectionPoint.getDpid(), flow, true, false);
    }

    @Override
    public void removePortDisablingFlows(DataPathId dpid) {
        // Each of the four port-blocking classes is removed by its plain base cookie, with no
        // mask.
        this.flowsManager.removeFlow(dpid, flowClassProviderService.getPortDisablingFlowClass().baseCookie());
        this.flowsManager.removeFlow(dpid, flowClassProviderService.getPortBroadcastDisablingFlowClass().baseCookie());
        this.flowsManager.removeFlow(dpid, flowClassProviderService.getPortMulticastDisablingFlowClass().baseCookie());
        this.flowsManager.removeFlow(dpid, flowClassProviderService.getPortMacDisablingFlowClass().baseCookie());
    }

    @Override
    public void addDnsFlow(DataPathId dpid) {
        // DNS is covered by a UDP rule and a TCP rule, which are added, refreshed and removed as a
        // pair.
        Flow flow = this.flowBuilder.createDnsUdpFlow();
        this.flowsManager.addFlow(dpid, flow, false);
        flow = this.flowBuilder.createDnsTcpFlow();
        this.flowsManager.addFlow(dpid, flow, false);
    }

    @Override
    public void refreshDnsFlow(DataPathId dataPathId) {
        Flow flow = this.flowBuilder.createDnsUdpFlow();
        // refreshFlow is called with true for both rules; the server-side refresh below does the
        // same.
        this.flowsManager.refreshFlow(dataPathId, flow, true);
        flow = this.flowBuilder.createDnsTcpFlow();
        this.flowsManager.refreshFlow(dataPathId, flow, true);
    }

    @Override
    public void removeDnsFlow(DataPathId dpid) {
        Flow flow = this.flowBuilder.createDnsUdpFlow();
        this.flowsManager.removeFlow(dpid, flow);
        flow = this.flowBuilder.createDnsTcpFlow();
        this.flowsManager.removeFlow(dpid, flow);
    }

    @Override
    public void refreshBroadcastFlows(DataPathId dpid) {
        // do nothing
    }

    @Override
    public void addDnsFromServerFlow(DataPathId dpid) {
        // Server-side counterpart of addDnsFlow; initializeSwitch adds or removes both pairs
        // together.
        Flow flow = this.flowBuilder.createDnsFromServerUdpFlow();
        this.flowsManager.addFlow(dpid, flow, false);
        flow = this.flowBuilder.createDnsFromServerTcpFlow();
        this.flowsManager.addFlow(dpid, flow, false);
    }

    @Override
    public void refreshDnsFromServerFlow(DataPathId dataPathId) {
        Flow flow = this.flowBuilder.createDnsFromServerUdpFlow();
        this.flowsManager.refreshFlow(dataPathId, flow, true);
        flow = this.flowBuilder.createDnsFromServerTcpFlow();
        this.flowsManager.refreshFlow(dataPathId, flow, true);
    }

    @Override
    public void removeDnsFromServerFlow(DataPathId dpid) {
        Flow flow = this.flowBuilder.createDnsFromServerUdpFlow();
        this.flowsManager.removeFlow(dpid, flow);
        flow = this.flowBuilder.createDnsFromServerTcpFlow();
        this.flowsManager.removeFlow(dpid, flow);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Others">
    @Override
    public boolean isReady(DataPathId dataPathId) {
        // Always false in this base class, whatever the datapath.
        return false;
    }
    //</editor-fold>

}
