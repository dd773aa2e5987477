/*
 * Declares the operations that install, change and remove the switch flows used across the
 * application. These cover switch setup and state restore, switch-wide and per-port locks,
 * isolation between address groups, connection tests, port redirections, routing entries built
 * from ARP data, port blocking and timed blocks, and DNS and broadcast flows. All calls except
 * initializeSwitches target one switch, given either by datapath id or by a connection point. What
 * each flow contains is left to the implementation.
 */
package com.beltalio.spear.businesslogic.flow.manager;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.arp.model.ArpEntry;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.domain.model.IpAddressGroup;

import java.util.Set;

public interface FlowManager {

    boolean isReady(DataPathId dpid);

    void initializeSwitches();

    /**
     * copyDnsToController is passed through to the implementation. restoreSwitchState is a separate call.
     */
    void initializeSwitch(DataPathId dpid, boolean copyDnsToController);

    void restoreSwitchState(DataPathId dpid);

    /**
     * Changes locks come in a switch-wide form and a per-port form, and each form has its own
     * remove call.
     */
    void addChangesSwitchLockFlow(DataPathId dpid);

    void removeChangesSwitchLockFlow(DataPathId dpid);

    void addChangesPortLockFlow(DataPathId dpid, BigPortNumber portNumber);

    void removeChangesPortLockFlow(DataPathId dpid, BigPortNumber portNumber);

    void addHardLockFlow(DataPathId dpid);

    void removeHardLockFlow(DataPathId dpid);

    void addUpgradeLockFlow(DataPathId dpid);

    /**
     * The upgrade lock has switch-wide and per-port add overloads but only one remove, which takes
     * just the switch.
     */
    void addUpgradeLockFlow(DataPathId dpid, BigPortNumber switchPort);

    void removeUpgradeLockFlow(DataPathId dpid);

    /**
     * Isolation is set between two address groups, and removal takes the same pair.
     */
    void addHostsIsolationFlow(DataPathId dpid, IpAddressGroup ipAddressGroup1, IpAddressGroup ipAddressGroup2);

    void removeHostsIsolationFlow(DataPathId dpid, IpAddressGroup ipAddressGroup1, IpAddressGroup ipAddressGroup2);

    void addConnectionTestFlow(DataPathId dpid, IpAddress ipAddress);

    void removeConnectionTestFlow(DataPathId dpid, IpAddress ipAddress);

    /**
     * arpToController is passed to add, modify and remove alike; removePortRedirectionsFlows drops
     * all of a switch's redirections at once.
     */
    void addPortRedirectionsFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> toPorts, boolean arpToController);

    void modifyPortRedirectionsFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> toPorts, boolean arpToController);

    void removePortRedirectionsFlow(DataPathId dpid, BigPortNumber portNumber, boolean arpToController);

    void removePortRedirectionsFlows(DataPathId dpid);

    void removeRoutingEntryFlows(DataPathId dpid);

    void addRoutingEntry(DataPathId dpid, ArpEntry arpEntry);

    void removeRoutingEntry(DataPathId dpid, ArpEntry arpEntry);

    void modifyRoutingEntry(DataPathId dpid, ArpEntry oldArpEntry, ArpEntry newArpEntry);

    void removePortDisablingFlows(DataPathId dpid);

    /**
     * Blocking toward a router needs the router's MAC, but removeFlowsBlockingPort takes only the
     * connection point.
     */
    void addFlowsBlockingPortToRouter(ConnectionPoint connectionPoint, MacAddress routerMac);

    void removeFlowsBlockingPort(ConnectionPoint connectionPoint);

    void addFlowDisablingConnectionPoint(ConnectionPoint connectionPoint);

    /**
     * hardTimeoutSec is an int, so it can hold at most Integer.MAX_VALUE.
     */
    void addTemporarilyPortBlockForDnsFlow(ConnectionPoint connectionPoint, int hardTimeoutSec);
    void addTemporarilyPortBlockForDhcpFlow(ConnectionPoint connectionPoint, int hardTimeoutSec);
    void addTemporarilyPortBlockForArpFlow(ConnectionPoint connectionPoint, int hardTimeoutSec);

    /**
     * DNS flows come in two sets, from-server and general, and each set has add, refresh and
     * remove calls.
     */
    void addDnsFromServerFlow(DataPathId dpid );

    void refreshDnsFromServerFlow(DataPathId dpid);

    void removeDnsFromServerFlow(DataPathId dpid);

    void addDnsFlow(DataPathId dpid );

    void refreshDnsFlow(DataPathId dpid);

    void removeDnsFlow(DataPathId dpid);

    void refreshBroadcastFlows(DataPathId dpid);
}
