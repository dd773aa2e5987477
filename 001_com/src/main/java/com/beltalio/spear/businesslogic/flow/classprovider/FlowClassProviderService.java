/*
 * Contract for obtaining predefined FlowClass objects, with one getter per named flow class plus a
 * getter for a whole set. Each getter takes no arguments and returns a single FlowClass. The
 * interface fixes no order between calls and no link between the getters; implementations decide
 * how each class is built and whether instances are reused.
 */
package com.beltalio.spear.businesslogic.flow.classprovider;

import com.hp.of.ctl.prio.FlowClass;

import java.util.Set;

/**
 * Service that provides predefined {@link FlowClass} objects.
 */
public interface FlowClassProviderService {
    /**
     * The result is a Set, so entries that FlowClass equality treats as equal appear once. The
     * interface does not say which of the individual getters' classes it contains.
     */
    Set<FlowClass> getBeltalioFlowClasses();

    FlowClass getTableMiss200FlowClass();
    FlowClass getChangesSwitchLockFlowClass();
    FlowClass getChangesPortLockFlowClass();
    FlowClass getIpRoutingFlowClass();
    FlowClass getMacRoutingFlowClass();
    FlowClass getMacRoutingArpFlowClass();
    FlowClass getDhcpFlowClass();
    FlowClass getBroadcastFlowClass();
    FlowClass getIpBroadcastFlowClass();
    FlowClass getMulticastFlowClass();
    FlowClass getBroadcastArpFlowClass();
    FlowClass getBroadcastDhcpFlowClass();
    FlowClass getTableMissIPv4FlowClass();
    FlowClass getTableMissFlowClass();
    FlowClass getPortDisablingFlowClass();
    FlowClass getArpGotoTableFlowClass();
    FlowClass getBroadcastDhcpGotoTableFlowClass();
    FlowClass getHostsIsolationFlowClass();
    FlowClass getMacRoutingDhcpGotoTableFlowClass();
    FlowClass getGotoTable200FlowClass();
    FlowClass getHPIpNormal();
    FlowClass getIp6DropFlowClass();
    FlowClass getDnsFlowClass();
    FlowClass getPortBroadcastDisablingFlowClass();
    FlowClass getPortMulticastDisablingFlowClass();

    /**
     * The blank lines group related getters, but each call is independent and returns one
     * FlowClass.
     */
    FlowClass getPortMacDisablingFlowClass();
    FlowClass getConnectionTestFlowClass();

    FlowClass getOvSwitchGotoTable100ArpFlowClass();
    FlowClass getOvSwitchGotoTable100IPv4FlowClass();
    FlowClass getOvSwitchTableMiss0FlowClass();

    FlowClass getTemporarilyPortBlockForDnsFlowClass();
    FlowClass getTemporarilyPortBlockForDhcpFlowClass();
    FlowClass getTemporarilyPortBlockForArpFlowClass();
    FlowClass getTemporarilyPortBlockForIcmpFlowClass();

    /**
     * Like every getter here, this takes no input, so callers cannot parameterise the returned
     * class.
     */
    FlowClass getNetworkProgrammingActionFlowClass();
}
