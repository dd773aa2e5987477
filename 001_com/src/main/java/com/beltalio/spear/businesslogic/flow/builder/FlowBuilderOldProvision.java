/*
 * Decorates FlowBuilderProvision: every factory first calls it, and four of them then overwrite
 * the table id on the returned Flow. Because the overwrite runs after the inner builder has set
 * its own id, the values here win. For example, createBroadcastFlow gets table 100 from the inner
 * layer and leaves here with 200. All other factories return the inner Flow unchanged, so their
 * tables follow FlowBuilderProvision and its base builder.
 */
package com.beltalio.spear.businesslogic.flow.builder;

import com.hp.of.lib.dt.TableId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.flow.model.Flow;
import com.beltalio.spear.domain.model.IpAddressGroup;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FlowBuilderOldProvision implements FlowBuilder {

	/**
	 * Inner builder that produces every Flow this class returns; the four table overrides mutate
	 * the object it hands back.
	 */
	private final FlowBuilder flowBuilderProvision;

	/**
	 * Spring names the FlowBuilderProvision bean flowBuilderProvision by default, so the qualifier
	 * picks it out among the several FlowBuilder beans, this one included.
	 */
	@Autowired
	public FlowBuilderOldProvision(@Qualifier("flowBuilderProvision") FlowBuilder flowBuilderProvision) {
		this.flowBuilderProvision = flowBuilderProvision;
	}

	/**
	 * Identity mapping: the only branch is default, so 100 stays 100 and any id comes back as
	 * given. The overrides below pass literal ids to TableId.valueOf rather than calling this
	 * method, so editing it does not move their flows.
	 */
	@Override
	public int getTableId(int tableId) {
		switch (tableId) {
			default:
				return tableId;
		}
	}

	/**
	 * The inner layer leaves the IP routing flow in whatever table the base builder chose; this
	 * layer is where it is pinned to table 100.
	 */
	@Override
	public Flow createIpRoutingFlow(IpAddress ipAddress, BigPortNumber outputPort) {
		Flow flow = flowBuilderProvision.createIpRoutingFlow(ipAddress, outputPort);
		flow.setTableId(TableId.valueOf(100));
		return flow;
	}

	/**
	 * Pass-through, like the other unmodified factories below: the table id is the one
	 * FlowBuilderProvision set, for example 100 for IP broadcast.
	 */
	@Override
	public Flow createIpBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
		return flowBuilderProvision.createIpBroadcastFlow(fromPort, toPorts);
	}

	@Override
	public Flow createDhcpClientServerBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
		return flowBuilderProvision.createDhcpClientServerBroadcastFlow(fromPort, toPorts);
	}

	@Override
	public Flow createHPNormalTable100Miss() {
		return flowBuilderProvision.createHPNormalTable100Miss();
	}

	@Override
	public Flow createGotoTable200FromTable100() {
		return flowBuilderProvision.createGotoTable200FromTable100();
	}

	@Override
	public Flow createArpGotoTable200Flow() {
		return flowBuilderProvision.createArpGotoTable200Flow();
	}

	@Override
	public Flow createDhcpServerClientGotoTable200Flow() {
		return flowBuilderProvision.createDhcpServerClientGotoTable200Flow();
	}

	/**
	 * Table-miss IPv4 redirection is moved from the inner layer's table 100 to table 200.
	 */
	@Override
	public Flow createTableMissIPv4RedirectionFlow() {
		Flow flow = flowBuilderProvision.createTableMissIPv4RedirectionFlow();
		flow.setTableId(TableId.valueOf(200));
		return flow;
	}

	/**
	 * Keeps the inner layer's table 100, unlike the redirection table-miss flow just above.
	 */
	@Override
	public Flow createTableMissDropFlow() {
		return flowBuilderProvision.createTableMissDropFlow();
	}

	/**
	 * Stays in table 200 as set by FlowBuilderProvision, with toController forwarded unchanged.
	 */
	@Override
	public Flow createArpFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts, boolean toController) {
		return flowBuilderProvision.createArpFlow(fromPort, toPorts, toController);
	}

	/**
	 * Broadcast flows end in table 200: the inner builder assigns getTableId(100), which is 100,
	 * and the setTableId call here replaces it.
	 */
	@Override
	public Flow createBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
		Flow flow = flowBuilderProvision.createBroadcastFlow(fromPort, toPorts);
		flow.setTableId(TableId.valueOf(200));
		return flow;
	}

	@Override
	public Flow createMulticastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
		return flowBuilderProvision.createMulticastFlow(fromPort, toPorts);
	}

	@Override
	public Flow createHostsIsolationFlow(IpAddressGroup fromGroup, IpAddressGroup toGroup) {
		return flowBuilderProvision.createHostsIsolationFlow(fromGroup, toGroup);
	}

	/**
	 * MAC routing flows likewise move from 100 to 200, and the MAC routing ARP variant below keeps
	 * the inner layer's 200, so both MAC factories end in table 200.
	 */
	@Override
	public Flow createMacRoutingFlow(MacAddress macAddress, BigPortNumber outputPort) {
		Flow flow = flowBuilderProvision.createMacRoutingFlow(macAddress, outputPort);
		flow.setTableId(TableId.valueOf(200));
		return flow;
	}

	@Override
	public Flow createMacRoutingArpFlow(MacAddress macAddress, BigPortNumber outputPort, boolean toController) {
		return flowBuilderProvision.createMacRoutingArpFlow(macAddress, outputPort, toController);
	}

	@Override
	public Flow createConnectionTestFlow(IpAddress ipAddress) {
		return flowBuilderProvision.createConnectionTestFlow(ipAddress);
	}

	@Override
	public Flow createDhcpServerClientFlow() {
		return flowBuilderProvision.createDhcpServerClientFlow();
	}

	@Override
	public Flow createDhcpClientServerBroadcastGotoTable200Flow() {
		return flowBuilderProvision.createDhcpClientServerBroadcastGotoTable200Flow();
	}

	@Override
	public Flow createDnsUdpFlow() {
		return flowBuilderProvision.createDnsUdpFlow();
	}

	@Override
	public Flow createDnsTcpFlow() {
		return flowBuilderProvision.createDnsTcpFlow();
	}

	@Override
	public Flow createDnsFromServerUdpFlow() {
		return flowBuilderProvision.createDnsFromServerUdpFlow();
	}

	@Override
	public Flow createDnsFromServerTcpFlow() {
		return flowBuilderProvision.createDnsFromServerTcpFlow();
	}

	@Override
	public Flow createPortDisablingFlow(BigPortNumber port) {
		return flowBuilderProvision.createPortDisablingFlow(port);
	}

	@Override
	public Flow createPortBroadcastDisablingFlow(BigPortNumber port) {
		return flowBuilderProvision.createPortBroadcastDisablingFlow(port);
	}

	@Override
	public Flow createPortMulticastDisablingFlow(BigPortNumber port) {
		return flowBuilderProvision.createPortMulticastDisablingFlow(port);
	}

	@Override
	public Flow createPortMacDisablingFlow(BigPortNumber port, MacAddress macAddress) {
		return flowBuilderProvision.createPortMacDisablingFlow(port, macAddress);
	}

	@Override
	public Flow createIP6DropFlow() {
		return flowBuilderProvision.createIP6DropFlow();
	}

	/**
	 * The timeout reaches the base builder unchanged through both layers.
	 */
	@Override
	public Flow createTemporarilyPortBlockForDnsFromClientFlow(BigPortNumber port, int timeout) {
		return flowBuilderProvision.createTemporarilyPortBlockForDnsFromClientFlow(port, timeout);
	}

	@Override
	public Flow createTemporarilyPortBlockForDnsFromServerFlow(BigPortNumber port, int timeout) {
		return flowBuilderProvision.createTemporarilyPortBlockForDnsFromServerFlow(port, timeout);
	}

	@Override
	public Flow createTemporarilyPortBlockForDhcpFromClientFlow(BigPortNumber port, int timeout) {
		return flowBuilderProvision.createTemporarilyPortBlockForDhcpFromClientFlow(port, timeout);
	}

	@Override
	public Flow createTemporarilyPortBlockForDhcpFromServerFlow(BigPortNumber port, int timeout) {
		return flowBuilderProvision.createTemporarilyPortBlockForDhcpFromServerFlow(port, timeout);
	}

	@Override
	public Flow createTemporarilyPortBlockForArpFlow(BigPortNumber port, int timeout) {
		return flowBuilderProvision.createTemporarilyPortBlockForArpFlow(port, timeout);
	}

	/**
	 * The lock and upgrade factories all land in table 100 via the inner layer.
	 */
	@Override
	public Flow createChangesSwitchLockFlow() {
		return flowBuilderProvision.createChangesSwitchLockFlow();
	}

	@Override
	public Flow createChangesPortLockFlow(BigPortNumber port) {
		return flowBuilderProvision.createChangesPortLockFlow(port);
	}

	@Override
	public Flow createHardLockFlow() {
		return flowBuilderProvision.createHardLockFlow();
	}

	@Override
	public Flow createUpgradeLockFlow() {
		return flowBuilderProvision.createUpgradeLockFlow();
	}

	@Override
	public Flow createUpgradeLockFlow(BigPortNumber port) {
		return flowBuilderProvision.createUpgradeLockFlow(port);
	}

	/**
	 * The table-miss-200 and OvSwitch factories are forwarded here and also by
	 * FlowBuilderProvision, so their tables are whatever the base builder sets.
	 */
	@Override
	public Flow createTableMiss200DropFlow() {
		return flowBuilderProvision.createTableMiss200DropFlow();
	}

	@Override
	public Flow createOvSwitchGotoTable100FromTable0ArpFlow() {
		return flowBuilderProvision.createOvSwitchGotoTable100FromTable0ArpFlow();
	}

	@Override
	public Flow createOvSwitchGotoTable100FromTable0IPv4Flow() {
		return flowBuilderProvision.createOvSwitchGotoTable100FromTable0IPv4Flow();
	}

	@Override
	public Flow createOvSwitchTableMiss0DropFlow() {
		return flowBuilderProvision.createOvSwitchTableMiss0DropFlow();
	}

}
