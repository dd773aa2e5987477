/*
 * Declares factories that each return a Flow, plus getTableId for mapping table ids. In the shown
 * code, FlowBuilderProvision wraps a base builder and assigns table ids to the flows it gets back.
 * FlowBuilderOldProvision wraps FlowBuilderProvision and reassigns a few of those ids. The
 * outermost builder's setTableId call therefore decides the final table.
 */
package com.beltalio.spear.businesslogic.flow.builder;

import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.flow.model.Flow;
import com.beltalio.spear.domain.model.IpAddressGroup;

import java.util.Set;

/**
 * This interface provides factory methods for all kind of Flows.
 */
public interface FlowBuilder {
	/**
	 * Returns actual table id according to actual architecture
	 * @param tableId virtual table id
	 * @return table id in actual architecture
	 */
	int getTableId(int tableId);

	/**
	 * Takes one port and a set of ports; the multicast, IP broadcast, DHCP broadcast and ARP
	 * factories share this shape.
	 */
	Flow createBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts);

	Flow createMulticastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts);

	Flow createHostsIsolationFlow(IpAddressGroup fromGroup, IpAddressGroup toGroup);

	Flow createIpRoutingFlow(IpAddress ipAddress, BigPortNumber outputPort);

	Flow createIpBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts);

	Flow createDhcpClientServerBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts);

	Flow createTableMissIPv4RedirectionFlow();

	Flow createTableMissDropFlow();

	/**
	 * Both shown decorators pass toController unchanged to the builder they wrap.
	 */
	Flow createArpFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts, boolean toController);

	Flow createMacRoutingFlow(MacAddress macAddress, BigPortNumber outputPort);

	Flow createMacRoutingArpFlow(MacAddress macAddress, BigPortNumber outputPort, boolean toController);

	Flow createConnectionTestFlow(IpAddress ipAddress);

	Flow createDhcpServerClientFlow();

	Flow createDhcpClientServerBroadcastGotoTable200Flow();

	Flow createDnsUdpFlow();

	Flow createDnsTcpFlow();

	Flow createDnsFromServerUdpFlow();

	Flow createDnsFromServerTcpFlow();

	Flow createPortDisablingFlow(BigPortNumber port);

	Flow createPortBroadcastDisablingFlow(BigPortNumber port);

	Flow createPortMulticastDisablingFlow(BigPortNumber port);

	Flow createPortMacDisablingFlow(BigPortNumber port, MacAddress mac);

	Flow createIP6DropFlow();

	Flow createChangesSwitchLockFlow();

	Flow createHardLockFlow();

	/**
	 * The five temporary-block factories take a port and an int timeout, which the shown
	 * decorators forward without checking its range.
	 */
	Flow createTemporarilyPortBlockForDnsFromClientFlow(BigPortNumber port, int timeout);

	Flow createTemporarilyPortBlockForDnsFromServerFlow(BigPortNumber port, int timeout);

	Flow createTemporarilyPortBlockForDhcpFromClientFlow(BigPortNumber port, int timeout);

	Flow createTemporarilyPortBlockForDhcpFromServerFlow(BigPortNumber port, int timeout);

	Flow createTemporarilyPortBlockForArpFlow(BigPortNumber port, int timeout);

	Flow createChangesPortLockFlow(BigPortNumber port);

	/**
	 * Overloaded with a no-argument form and a single-port form; the provision layer puts both in
	 * table 100.
	 */
	Flow createUpgradeLockFlow();

	Flow createUpgradeLockFlow(BigPortNumber port);

	/**
	 * This factory, createGotoTable200FromTable100, createTableMiss200DropFlow and the three
	 * OvSwitch factories are forwarded untouched by both shown decorators, so their table ids come
	 * from the innermost builder.
	 */
	Flow createHPNormalTable100Miss();

	Flow createGotoTable200FromTable100();

	Flow createArpGotoTable200Flow();

	Flow createDhcpServerClientGotoTable200Flow();

	Flow createTableMiss200DropFlow();

	Flow createOvSwitchGotoTable100FromTable0ArpFlow();

	Flow createOvSwitchGotoTable100FromTable0IPv4Flow();

	Flow createOvSwitchTableMiss0DropFlow();
}
