/*
 * Declares switch-level flow operations, each aimed at one datapath id or at a connection point.
 * They cover initializing and restoring a switch, per-port redirection rules with a toController
 * flag, routing entries built from ArpEntry values, and port-disabling rules. FlowService extends
 * this interface together with Spring's Lifecycle.
 */
package com.beltalio.spear.flow.api;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.arp.model.ArpEntry;
import com.beltalio.spear.topology.model.ConnectionPoint;

import java.util.Set;

public interface FlowManager {
    public void initializeSwitch(DataPathId dpid);
    public void restoreSwitchState(DataPathId dpid);
    public void addPortRedirectionsFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> toPorts, boolean toController);
    public void modifyPortRedirectionsFlow(DataPathId dpid, BigPortNumber fromPort, final Set<BigPortNumber> toPorts, boolean toController);
    public void removePortRedirectionsFlow(DataPathId dpid, BigPortNumber fromPort, boolean toController);
    public void removeRoutingEntryFlows(DataPathId dpid);
    public void addRoutingEntry(DataPathId dpid, ArpEntry arpEntry);
    public void removeRoutingEntry(DataPathId dpid, ArpEntry arpEntry);
    public void modifyRoutingEntry(DataPathId dpid, ArpEntry oldEntry, ArpEntry nuwEntry);
    public void removePortDisablingFlows(DataPathId dpid);
    public void addFlowDisablingConnectionPoint(ConnectionPoint connectionPoint);
    public void removeFlowDisablingConnectionPoint(ConnectionPoint connectionPoint);
}
