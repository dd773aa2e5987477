/*
 * Supplies one FlowClass per kind of rule the application builds. FlowBuilderBase reads priority()
 * from these to rank each flow and baseCookie() to set its cookie. It adds 1 to the base for
 * broadcast, multicast, IP broadcast, DHCP broadcast, ARP and table-miss flows, and uses the base
 * unchanged for MAC routing, port disabling and IPv6 drop flows.
 */
package com.beltalio.spear.flow.api;

import com.hp.of.ctl.prio.FlowClass;

public interface FlowClassProviderService {

    public FlowClass getIpRoutingFlowClass();

    public FlowClass getMacRoutingFlowClass();

    public FlowClass getMacRoutingArpFlowClass();

    public FlowClass getMacRoutingDhcpFlowClass();

    public FlowClass getBroadcastFlowClass();

    public FlowClass getIpBroadcastFlowClass();

    public FlowClass getMulticastFlowClass();

    public FlowClass getBroadcastArpFlowClass();

    public FlowClass getBroadcastDhcpFlowClass();

    public FlowClass getTableMissFlowClass();

    public FlowClass getPortDisablingFlowClass();

    public FlowClass getArpGotoTableFlowClass();

    public FlowClass getBroadcastDhcpGotoTableFlowClass();

    public FlowClass getMacRoutingDhcpGotoTableFlowClass();

    public FlowClass getGotoTable200FlowClass();

    public FlowClass getHPIpNormal();

    public FlowClass getIp6DropFlowClass();
}
