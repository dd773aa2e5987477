/*
 * Decorates a base FlowBuilder, injected as flowBuilderBase: each factory asks the base for a
 * Flow, and most then stamp a table id on it before returning. The id comes from getTableId(100)
 * or getTableId(200). Since that method is public and non-final, a subclass that overrides it
 * relocates every stamped flow at once. ARP, MAC routing ARP and DHCP client-to-server broadcast
 * flows go to table 200. The IP routing, table-100 miss, goto-200-from-100, table-miss-200 and
 * OvSwitch factories keep whatever table the base set, and all others go to table 100.
 */
package com.beltalio.spear.businesslogic.flow.builder;

import com.hp.of.lib.dt.TableId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.flow.model.Flow;
import com.beltalio.spear.domain.model.IpAddressGroup;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FlowBuilderProvision implements FlowBuilder {
	private static final Logger log = LoggerFactory.getLogger(FlowBuilderProvision.class);

	/**
	 * Protected so subclasses can reach or set the base builder; every factory dereferences it, so
	 * it must be set before the first create call.
	 */
	protected FlowBuilder flowBuilderBase;

	/**
	 * Leaves flowBuilderBase null; this instance is only usable if a subclass assigns the field
	 * before calling any factory.
	 */
	public FlowBuilderProvision() {
	}

	/**
	 * Spring uses this constructor and injects the bean named flowBuilderBase, so neither this
	 * builder nor the old-provision builder is wired in here.
	 */
	@Autowired
	public FlowBuilderProvision(@Qualifier("flowBuilderBase") FlowBuilder flowBuilderBase) {
		this.flowBuilderBase = flowBuilderBase;
	}

	/**
	 * Maps each id to itself: 100 and 200 hit their cases, and anything else falls to default, so
	 * 5 returns 5. The factories call it only with 100 or 200, so it fixes flows to exactly those
	 * tables.
	 */
	@Override
	public int getTableId(int tableId) {
		switch (tableId) {
			case 100:
				return 100;
			case 200:
				return 200;
			default:
				return tableId;
		}
	}

	/**
	 * Worked example: the base returns a Flow, getTableId(100) yields 100, and
	 * TableId.valueOf(100) is set on it before it is returned; FlowBuilderOldProvision later
	 * changes it to 200.
	 */
	@Override
	public Flow createBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
		Flow flow = flowBuilderBase.createBroadcastFlow(fromPort, toPorts);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createMulticastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
		Flow flow = flowBuilderBase.createMulticastFlow(fromPort, toPorts);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	/**
	 * Both groups are forwarded as given, and the result is stamped 100.
	 */
	@Override
	public Flow createHostsIsolationFlow(IpAddressGroup fromGroup, IpAddressGroup toGroup) {
		Flow flow = flowBuilderBase.createHostsIsolationFlow(fromGroup, toGroup);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	/**
	 * Not stamped, so the table is the base builder's choice; FlowBuilderOldProvision pins it to
	 * 100.
	 */
	@Override
	public Flow createIpRoutingFlow(IpAddress ipAddress, BigPortNumber outputPort) {
		return flowBuilderBase.createIpRoutingFlow(ipAddress, outputPort);
	}

	@Override
	public Flow createIpBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
		Flow flow = flowBuilderBase.createIpBroadcastFlow(fromPort, toPorts);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	/**
	 * The flow itself sits in table 100; the same holds for the ARP and DHCP server-to-client
	 * goto-200 factories.
	 */
	@Override
	public Flow createDhcpClientServerBroadcastGotoTable200Flow() {
		Flow flow = flowBuilderBase.createDhcpClientServerBroadcastGotoTable200Flow();
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	/**
	 * All four DNS factories stamp table 100.
	 */
	@Override
	public Flow createDnsUdpFlow() {
		Flow flow = flowBuilderBase.createDnsUdpFlow();
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createDnsTcpFlow() {
		Flow flow = flowBuilderBase.createDnsTcpFlow();
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createDnsFromServerUdpFlow() {
		Flow flow = flowBuilderBase.createDnsFromServerUdpFlow();
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createDnsFromServerTcpFlow() {
		Flow flow = flowBuilderBase.createDnsFromServerTcpFlow();
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	/**
	 * One of three factories stamped with 200, alongside the ARP and MAC routing ARP flows.
	 */
	@Override
	public Flow createDhcpClientServerBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
		Flow flow = flowBuilderBase.createDhcpClientServerBroadcastFlow(fromPort, toPorts);
		flow.setTableId(TableId.valueOf(getTableId(200)));
		return flow;
	}

	/**
	 * Stamped 100 here and re-stamped 200 by FlowBuilderOldProvision, while the table-miss drop
	 * flow below stays at 100 in both layers.
	 */
	@Override
	public Flow createTableMissIPv4RedirectionFlow() {
		Flow flow = flowBuilderBase.createTableMissIPv4RedirectionFlow();
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createTableMissDropFlow() {
		Flow flow = flowBuilderBase.createTableMissDropFlow();
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createArpGotoTable200Flow() {
		Flow flow = flowBuilderBase.createArpGotoTable200Flow();
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	/**
	 * toController is forwarded unchanged, and the result goes to table 200 whatever its value.
	 */
	@Override
	public Flow createArpFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts, boolean toController) {
		Flow flow = flowBuilderBase.createArpFlow(fromPort, toPorts, toController);
		flow.setTableId(TableId.valueOf(getTableId(200)));
		return flow;
	}

	/**
	 * Table 100 here and 200 after FlowBuilderOldProvision; the ARP variant below gets 200
	 * directly.
	 */
	@Override
	public Flow createMacRoutingFlow(MacAddress macAddress, BigPortNumber outputPort) {
		Flow flow = flowBuilderBase.createMacRoutingFlow(macAddress, outputPort);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createMacRoutingArpFlow(MacAddress macAddress, BigPortNumber outputPort, boolean toController) {
		Flow flow = flowBuilderBase.createMacRoutingArpFlow(macAddress, outputPort, toController);
		flow.setTableId(TableId.valueOf(getTableId(200)));
		return flow;
	}

	@Override
	public Flow createConnectionTestFlow(IpAddress ipAddress) {
		Flow flow = flowBuilderBase.createConnectionTestFlow(ipAddress);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createDhcpServerClientFlow() {
		Flow flow = flowBuilderBase.createDhcpServerClientFlow();
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createDhcpServerClientGotoTable200Flow() {
		Flow flow = flowBuilderBase.createDhcpServerClientGotoTable200Flow();
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	/**
	 * The four port-disabling factories all land in table 100, with port and MAC forwarded
	 * unchanged.
	 */
	@Override
	public Flow createPortDisablingFlow(BigPortNumber port) {
		Flow flow = flowBuilderBase.createPortDisablingFlow(port);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createPortBroadcastDisablingFlow(BigPortNumber port) {
		Flow flow = flowBuilderBase.createPortBroadcastDisablingFlow(port);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createPortMulticastDisablingFlow(BigPortNumber port) {
		Flow flow = flowBuilderBase.createPortMulticastDisablingFlow(port);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createPortMacDisablingFlow(BigPortNumber port, MacAddress macAddress) {
		Flow flow = flowBuilderBase.createPortMacDisablingFlow(port, macAddress);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createIP6DropFlow() {
		Flow flow = flowBuilderBase.createIP6DropFlow();
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	/**
	 * The timeout is passed to the base untouched; this layer only sets table 100, as do the other
	 * four temporary-block factories.
	 */
	@Override
	public Flow createTemporarilyPortBlockForDnsFromClientFlow(BigPortNumber port, int timeout) {
		Flow flow = flowBuilderBase.createTemporarilyPortBlockForDnsFromClientFlow(port, timeout);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createTemporarilyPortBlockForDnsFromServerFlow(BigPortNumber port, int timeout) {
		Flow flow = flowBuilderBase.createTemporarilyPortBlockForDnsFromServerFlow(port, timeout);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createTemporarilyPortBlockForDhcpFromClientFlow(BigPortNumber port, int timeout) {
		Flow flow = flowBuilderBase.createTemporarilyPortBlockForDhcpFromClientFlow(port, timeout);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createTemporarilyPortBlockForDhcpFromServerFlow(BigPortNumber port, int timeout) {
		Flow flow = flowBuilderBase.createTemporarilyPortBlockForDhcpFromServerFlow(port, timeout);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createTemporarilyPortBlockForArpFlow(BigPortNumber port, int timeout) {
		Flow flow = flowBuilderBase.createTemporarilyPortBlockForArpFlow(port, timeout);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	/**
	 * Switch lock, port lock, hard lock and both upgrade-lock overloads are all stamped 100.
	 */
	@Override
	public Flow createChangesSwitchLockFlow() {
		Flow flow = flowBuilderBase.createChangesSwitchLockFlow();
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createChangesPortLockFlow(BigPortNumber port) {
		Flow flow = flowBuilderBase.createChangesPortLockFlow(port);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createHardLockFlow() {
		Flow flow = flowBuilderBase.createHardLockFlow();
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createUpgradeLockFlow() {
		Flow flow = flowBuilderBase.createUpgradeLockFlow();
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	@Override
	public Flow createUpgradeLockFlow(BigPortNumber port) {
		Flow flow = flowBuilderBase.createUpgradeLockFlow(port);
		flow.setTableId(TableId.valueOf(getTableId(100)));
		return flow;
	}

	/**
	 * From here to the end, factories return flows exactly as the base built them, so no table id
	 * is set at this layer.
	 */
	@Override
	public Flow createHPNormalTable100Miss() {
		return flowBuilderBase.createHPNormalTable100Miss();
	}

	@Override
	public Flow createGotoTable200FromTable100() {
		return flowBuilderBase.createGotoTable200FromTable100();
	}

	@Override
	public Flow createTableMiss200DropFlow() {
		return flowBuilderBase.createTableMiss200DropFlow();
	}

	@Override
	public Flow createOvSwitchGotoTable100FromTable0ArpFlow() {
		return flowBuilderBase.createOvSwitchGotoTable100FromTable0ArpFlow();
	}

	@Override
	public Flow createOvSwitchGotoTable100FromTable0IPv4Flow() {
		return flowBuilderBase.createOvSwitchGotoTable100FromTable0IPv4Flow();
	}

	@Override
	public Flow createOvSwitchTableMiss0DropFlow() {
		return flowBuilderBase.createOvSwitchTableMiss0DropFlow();
	}

}
