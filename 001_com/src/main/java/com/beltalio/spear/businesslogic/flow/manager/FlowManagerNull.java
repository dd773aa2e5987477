/*
 * A FlowManager whose methods almost all do nothing, so a switch driven by it gets nearly no
 * flows. initializeSwitch only writes an error-level log line naming the switch.
 * addChangesSwitchLockFlow and addChangesPortLockFlow are the only methods that build flows: the
 * FlowBuilder creates them and the FlowsManager receives them. The matching remove methods do
 * nothing. isReady answers false for every switch, so a caller that checks readiness never sees
 * this manager as ready.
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
import com.beltalio.spear.utils.log.LogHelper;

import java.util.Set;

public class FlowManagerNull implements FlowManager {
    /**
     * Collaborators set once by the constructor and kept protected. flowBuilder creates every flow
     * built here, and flowsManager receives each one.
     */
    protected FlowsManager flowsManager;
    protected FlowBuilder flowBuilder;
    protected FlowClassProviderService flowClassProviderService;

    public FlowManagerNull(FlowClassProviderService flowClassProviderService, FlowsManager flowsManager, FlowBuilder flowBuilder) {
        this.flowsManager = flowsManager;
        this.flowBuilder = flowBuilder;
        this.flowClassProviderService = flowClassProviderService;
    }

    /**
     * No-op, so no base flows are installed for any switch. restoreSwitchState below likewise
     * removes nothing.
     */
    @Override
    public void initializeSwitches() {

    }

    @Override
    public void initializeSwitch(DataPathId dataPathId, boolean copyDnsToController) {
        // Logging this error-level entry is the only effect of initializing a switch here. The
        // copyDnsToController flag is ignored, so no DNS flows are added or removed.
        LogHelper.log(SpearConfig.DEBUG_LEVEL_ERRORS, "================ NULL SWITCH ===== {}", dataPathId);
    }

    @Override
    public void restoreSwitchState(DataPathId dataPathId) {

    }

    @Override
    public void addChangesSwitchLockFlow(DataPathId dataPathId) {
        // One Flow object is built and installed twice: first into table 0, then, after being
        // changed, into table 100.
        Flow f = flowBuilder.createChangesSwitchLockFlow();
        f.setTableId(TableId.valueOf(0));
        // Adding 0 keeps the builder's cookie for the table 0 copy, so with a builder cookie C the
        // first flow carries C.
        f.setCookie(f.getCookie() + 0);
        f.setHardTimeout(SpearConfig.getChangesSwitchFlowLockHardTimeout());
        flowsManager.addFlow(dataPathId, f, true, false);
        // The same object is reused for table 100, so its table, cookie and timeout are
        // overwritten after the first addFlow call has already been given it.
        f.setTableId(TableId.valueOf(100));
        // The cookie read here is still C from the table 0 step, so the table 100 copy carries C +
        // 100 and the two entries differ by cookie.
        f.setCookie(f.getCookie() + 100);
        // Both copies take the same configured hard timeout. removeChangesSwitchLockFlow below is
        // a no-op, so nothing in this class removes either copy.
        f.setHardTimeout(SpearConfig.getChangesSwitchFlowLockHardTimeout());
        flowsManager.addFlow(dataPathId, f, true, false);

    }

    @Override
    public void removeChangesSwitchLockFlow(DataPathId dataPathId) {

    }

    @Override
    public void addChangesPortLockFlow(DataPathId dataPathId, BigPortNumber portNumber) {
        // Unlike the switch lock, the port lock flow is added once, exactly as the builder made
        // it, with no table, cookie or timeout override. removeChangesPortLockFlow below does not
        // take it out.
        Flow f = flowBuilder.createChangesPortLockFlow(portNumber);
        flowsManager.addFlow(dataPathId, f, true, false);
    }

    @Override
    public void removeChangesPortLockFlow(DataPathId dataPathId, BigPortNumber portNumber) {

    }

    @Override
    public void addHardLockFlow(DataPathId dataPathId) {
    }

    @Override
    public void removeHardLockFlow(DataPathId dataPathId) {
    }

    /**
     * Both upgrade lock overloads are no-ops, as is removeUpgradeLockFlow.
     */
    @Override
    public void addUpgradeLockFlow(DataPathId dataPathId) {
    }


    @Override
    public void addUpgradeLockFlow(DataPathId dataPathId, BigPortNumber providePort) {

    }

    @Override
    public void removeUpgradeLockFlow(DataPathId dataPathId) {
    }

    @Override
    public void addHostsIsolationFlow(DataPathId dataPathId, IpAddressGroup vendorHosts, IpAddressGroup staffHosts) {
    }

    @Override
    public void removeHostsIsolationFlow(DataPathId dataPathId, IpAddressGroup vendorHosts, IpAddressGroup staffHosts) {
    }

    @Override
    public void addConnectionTestFlow(DataPathId dataPathId, IpAddress address) {
    }

    @Override
    public void removeConnectionTestFlow(DataPathId dataPathId, IpAddress address) {
    }

    @Override
    public void addPortRedirectionsFlow(DataPathId dataPatId, BigPortNumber sourcePort, Set<BigPortNumber> allowedPorts, boolean arpToController) {
    }

    @Override
    public void modifyPortRedirectionsFlow(DataPathId dataPatId, BigPortNumber sourcePort, Set<BigPortNumber> allowedPorts, boolean arpToController) {
    }

    @Override
    public void removePortRedirectionsFlow(DataPathId dataPathId, BigPortNumber sourcePort, boolean arpToController) {
    }

    @Override
    public void removePortRedirectionsFlows(DataPathId dataPathId) {

    }

    @Override
    public void removeRoutingEntryFlows(DataPathId dataPathId) {

    }

    @Override
    public void addRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {
    }

    @Override
    public void removeRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {
    }

    @Override
    public void modifyRoutingEntry(DataPathId dataPathId, ArpEntry oldArpEntry, ArpEntry newArpEntry) {

    }

    @Override
    public void addFlowsBlockingPortToRouter(ConnectionPoint connectionPoint, MacAddress routerMacAddress) {
    }

    @Override
    public void removeFlowsBlockingPort(ConnectionPoint connectionPoint) {
    }

    @Override
    public void addFlowDisablingConnectionPoint(ConnectionPoint connectionPoint) {
    }

    @Override
    public void addTemporarilyPortBlockForDnsFlow(ConnectionPoint connectionPoint, int hardTimeoutSec) {
    }

    @Override
    public void addTemporarilyPortBlockForDhcpFlow(ConnectionPoint connectionPoint, int hardTimeoutSec) {
    }

    @Override
    public void addTemporarilyPortBlockForArpFlow(ConnectionPoint connectionPoint, int hardTimeoutSec) {
    }

    @Override
    public void addDnsFromServerFlow(DataPathId dataPathId) {
    }

    @Override
    public void refreshDnsFromServerFlow(DataPathId dataPathId) {
    }

    @Override
    public void removeDnsFromServerFlow(DataPathId dataPathId) {
    }

    @Override
    public void addDnsFlow(DataPathId dataPathId) {
    }

    @Override
    public void refreshDnsFlow(DataPathId dataPathId) {
    }

    @Override
    public void removeDnsFlow(DataPathId dataPathId) {
    }

    @Override
    public void refreshBroadcastFlows(DataPathId dataPathId) {

    }

    @Override
    public void removePortDisablingFlows(DataPathId dataPathId) {

    }

    @Override
    public boolean isReady(DataPathId datapathId) {
        // Returns false whatever datapath id is given, whereas FlowManagerOldProvision returns
        // true.
        return false;
    }

}
