/*
 * Builds the OpenFlow flow entries this controller installs on switches: broadcast, multicast, ARP
 * and DHCP forwarding, host isolation, IP and MAC routing, DNS capture, port blocks, locks, and
 * table-miss and goto-table entries. Every create method follows one path: it creates a Flow with
 * a priority, adds match fields built by FieldFactory against the protocol version read once from
 * SpearConfig, attaches exactly one instruction (apply-actions or goto-table) and sets a cookie.
 * Priority and base cookie mostly come from the injected FlowClassProviderService, one entry per
 * flow class, while the lock flows read them from SpearConfig. The methods share no mutable state,
 * so they may be called in any order. An apply-actions instruction with no actions gives an entry
 * that forwards nothing, which is how every drop, block and lock flow here is made.
 */
package com.beltalio.spear.businesslogic.flow.builder;

import static com.hp.of.lib.match.OxmBasicFieldType.ETH_DST;
import static com.hp.of.lib.match.OxmBasicFieldType.ETH_TYPE;
import static com.hp.of.lib.match.OxmBasicFieldType.IN_PORT;
import static com.hp.of.lib.match.OxmBasicFieldType.IPV4_DST;
import static com.hp.of.lib.match.OxmBasicFieldType.IPV4_SRC;
import static com.hp.of.lib.match.OxmBasicFieldType.IP_PROTO;
import static com.hp.of.lib.match.OxmBasicFieldType.TCP_DST;
import static com.hp.of.lib.match.OxmBasicFieldType.TCP_SRC;
import static com.hp.of.lib.match.OxmBasicFieldType.UDP_DST;
import static com.hp.of.lib.match.OxmBasicFieldType.UDP_SRC;
import static com.hp.util.ip.MacAddress.BROADCAST;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.match.FieldFactory;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.beltalio.spear.businesslogic.flow.classprovider.FlowClassProviderService;
import com.beltalio.spear.businesslogic.flow.factory.FlowActionFactory;
import com.beltalio.spear.businesslogic.flow.factory.FlowInstructionFactory;
import com.beltalio.spear.businesslogic.flow.model.Flow;
import com.beltalio.spear.businesslogic.flow.model.FlowAction;
import com.beltalio.spear.businesslogic.flow.model.FlowInstruction;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.model.IpAddressGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowBuilderBase implements FlowBuilder {

    /**
     * Read once when the class is initialized and never reread, so every match field in every flow
     * is built for this protocol version even if the configuration changes later.
     */
    private static final ProtocolVersion PV = SpearConfig.getProtocolVersion();

    /**
     * Supplies each flow class's priority and base cookie. Methods query it on each call, usually
     * twice (priority first, cookie last), and keep nothing from it between calls.
     */
    private final FlowClassProviderService flowClassProviderService;

    @Autowired
    public FlowBuilderBase(FlowClassProviderService flowClassProviderService) {
        this.flowClassProviderService = flowClassProviderService;
    }

    @Override
    public int getTableId(int tableId) {
        // The switch has only a default branch, so every input comes back unchanged, including
        // negative values; for example 200 returns 200.
        switch (tableId) {
            default:
                return tableId;
        }
    }

    @Override
    public Flow createBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
        // Matches frames with the broadcast destination MAC that arrive on fromPort; no EtherType
        // is matched, so ARP and IP broadcasts on that port are both covered by this class.
        Flow flow = new Flow(flowClassProviderService.getBroadcastFlowClass().actualPriority());
        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_DST, BROADCAST));
        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, fromPort));
        // One port output per element of toPorts, in the set's iteration order. An empty set gives
        // an apply-actions with no actions, so matching frames are not forwarded. fromPort is not
        // filtered out, so if the set contains it an output to that port is produced.
        FlowAction[] flowActions = toPorts.stream()
                .map(FlowActionFactory::portOutput)
                .toArray(FlowAction[]::new);
        FlowInstruction instruction = FlowInstructionFactory.applyActions(flowActions);
        flow.addInstruction(instruction);
        // The cookie is the class base plus the ingress port number, so each ingress port gets its
        // own cookie within the class; for example a base of 1000 and port 7 give 1007.
        flow.setCookie(flowClassProviderService.getBroadcastFlowClass().baseCookie() + fromPort.toLong());

        return flow;
    }

    @Override
    public Flow createMulticastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
        Flow flow = new Flow(flowClassProviderService.getMulticastFlowClass().actualPriority());
        // In OpenFlow, IPV4_DST has ETH_TYPE = IPv4 as a prerequisite, which is why the EtherType
        // field is added before the address field here and in every IPv4 match below.
        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IPV4_DST, IpAddress.ip("224.0.0.0"), IpAddress.ip("240.0.0.0")));
        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, fromPort));
        FlowAction[] flowActions = toPorts.stream()
                .map(FlowActionFactory::portOutput)
                .toArray(FlowAction[]::new);
        FlowInstruction instruction = FlowInstructionFactory.applyActions(flowActions);
        flow.addInstruction(instruction);
        // Same per-ingress-port cookie scheme as the broadcast flow: base cookie plus fromPort.
        flow.setCookie(flowClassProviderService.getMulticastFlowClass().baseCookie() + fromPort.toLong());

        return flow;
    }

    @Override
    public Flow createHostsIsolationFlow(IpAddressGroup fromGroup, IpAddressGroup toGroup) {
        Flow flow = new Flow(flowClassProviderService.getHostsIsolationFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        // A single-address group gives an exact IPv4 source match; any other group gives an
        // address plus mask match. The destination below is handled the same way, so each side can
        // be exact or a subnet on its own.
        if (fromGroup.isSingleAddress()) {
            flow.addMatchField(FieldFactory.createBasicField(PV, IPV4_SRC, fromGroup.getIpAddress()));
        } else {
            flow.addMatchField(FieldFactory.createBasicField(PV, IPV4_SRC, fromGroup.getIpAddress(), fromGroup.getMask()));
        }

        if (toGroup.isSingleAddress()) {
            flow.addMatchField(FieldFactory.createBasicField(PV, IPV4_DST, toGroup.getIpAddress()));
        } else {
            flow.addMatchField(FieldFactory.createBasicField(PV, IPV4_DST, toGroup.getIpAddress(), toGroup.getMask()));
        }

        // No actions, so IPv4 traffic from fromGroup to toGroup is not forwarded. The match covers
        // one direction only; blocking replies needs a second call with the groups swapped.
        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        // Only the base cookie is used, so every isolation flow carries the same cookie whatever
        // its groups.
        flow.setCookie(flowClassProviderService.getHostsIsolationFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createIpRoutingFlow(IpAddress ipAddress, BigPortNumber outputPort) {
        // Exact IPv4 destination match with no in_port field, so the entry applies to traffic from
        // any ingress port and sends it out of the one given port.
        Flow flow = new Flow(flowClassProviderService.getIpRoutingFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IPV4_DST, ipAddress));

        FlowInstruction instruction = FlowInstructionFactory.applyActions(FlowActionFactory.portOutput(outputPort));
        flow.addInstruction(instruction);
        // Every IP routing flow shares the base cookie; the address is not folded into it.
        flow.setCookie(flowClassProviderService.getIpRoutingFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createIpBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
        Flow flow = new Flow(flowClassProviderService.getIpBroadcastFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IPV4_DST, IpAddress.ip("255.255.255.255")));
        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, fromPort));
        FlowAction[] flowActions = toPorts.stream()
                .map(FlowActionFactory::portOutput)
                .toArray(FlowAction[]::new);
        FlowInstruction instruction = FlowInstructionFactory.applyActions(flowActions);
        flow.addInstruction(instruction);
        // The cookie is the base plus a fixed 1, not plus the port, so IP broadcast flows for
        // different ingress ports all share one cookie although each matches its own in_port.
        flow.setCookie(flowClassProviderService.getIpBroadcastFlowClass().baseCookie() + 1L);

        return flow;
    }

    @Override
    public Flow createDhcpClientServerBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
        Flow flow = new Flow(flowClassProviderService.getBroadcastDhcpFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        // Matches DHCP requests from clients: UDP from port 68 to port 67 sent to the IPv4
        // broadcast address. IP_PROTO requires the IPv4 EtherType, and the UDP port fields require
        // IP_PROTO = UDP, so these fields depend on the ones added before them.
        flow.addMatchField(FieldFactory.createBasicField(PV, IPV4_DST, IpAddress.BROADCAST_IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IP_PROTO, IpProtocol.UDP));
        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, fromPort));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_DST, PortNumber.valueOf(67)));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_SRC, PortNumber.valueOf(68)));

        List<FlowAction> flowActions = new ArrayList<>();
        // The controller output goes first, so in the apply-actions list the controller gets its
        // copy before the port outputs. With an empty toPorts the flow only sends to the
        // controller.
        flowActions.add(FlowActionFactory.controllerOutput());
        flowActions.addAll(toPorts.stream()
                .map(FlowActionFactory::portOutput)
                .collect(Collectors.toList()));
        // The list is converted to an array because applyActions takes varargs; the sized array
        // keeps the controller-first order.
        FlowInstruction instruction = FlowInstructionFactory.applyActions(flowActions.toArray(new FlowAction[flowActions.size()]));
        flow.addInstruction(instruction);
        // Per-ingress-port cookie: base plus fromPort, as in the broadcast flow.
        flow.setCookie(flowClassProviderService.getBroadcastDhcpFlowClass().baseCookie() + fromPort.toLong());

        return flow;
    }

    @Override
    public Flow createTableMissIPv4RedirectionFlow() {
        // Sends every IPv4 packet to the controller; only EtherType is matched, so which packets
        // actually reach it depends on this class's priority relative to the other IPv4 flows.
        Flow flow = new Flow(flowClassProviderService.getTableMissIPv4FlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        FlowInstruction instruction = FlowInstructionFactory.applyActions(FlowActionFactory.controllerOutput());
        flow.addInstruction(instruction);
        // Base plus a fixed 1, so every call yields the same cookie.
        flow.setCookie(flowClassProviderService.getTableMissIPv4FlowClass().baseCookie() + 1L);

        return flow;
    }

    @Override
    public Flow createTableMissDropFlow() {
        // No match fields, so the entry matches every packet; with no actions such packets are not
        // forwarded. Priority comes from the table-miss class.
        Flow flow = new Flow(flowClassProviderService.getTableMissFlowClass().actualPriority());

        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setCookie(flowClassProviderService.getTableMissFlowClass().baseCookie() + 1L);

        return flow;
    }

    @Override
    public Flow createArpFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts, boolean toController) {
        // Matches ARP frames arriving on fromPort, whatever their destination MAC.
        Flow flow = new Flow(flowClassProviderService.getBroadcastArpFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.ARP));
        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, fromPort));

        List<FlowAction> flowActions = new ArrayList<>();
        // Only when toController is set is a controller output added, ahead of the port outputs;
        // otherwise an empty toPorts leaves a flow that forwards nothing.
        if (toController) {
            flowActions.add(FlowActionFactory.controllerOutput());
        }
        flowActions.addAll(toPorts.stream()
                .map(FlowActionFactory::portOutput)
                .collect(Collectors.toList()));
        FlowInstruction instruction = FlowInstructionFactory.applyActions(flowActions.toArray(new FlowAction[flowActions.size()]));
        flow.addInstruction(instruction);
        // Per-ingress-port cookie, so ARP flows for different ports can be told apart.
        flow.setCookie(flowClassProviderService.getBroadcastArpFlowClass().baseCookie() + fromPort.toLong());

        return flow;
    }

    @Override
    public Flow createMacRoutingFlow(MacAddress macAddress, BigPortNumber outputPort) {
        // Matches the destination MAC only, with no EtherType or in_port, so all traffic to that
        // MAC from any port goes to outputPort.
        Flow flow = new Flow(flowClassProviderService.getMacRoutingFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_DST, macAddress));

        FlowInstruction instruction = FlowInstructionFactory.applyActions(FlowActionFactory.portOutput(outputPort));
        flow.addInstruction(instruction);
        // Base cookie only, shared by every MAC routing flow.
        flow.setCookie(flowClassProviderService.getMacRoutingFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createMacRoutingArpFlow(MacAddress macAddress, BigPortNumber outputPort, boolean toController) {
        Flow flow = new Flow(flowClassProviderService.getMacRoutingArpFlowClass().actualPriority());

        // Narrower than the plain MAC routing flow: both the destination MAC and the ARP EtherType
        // must match.
        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_DST, macAddress));
        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.ARP));

        // The controller output is added only when toController is set, before the port output.
        FlowInstruction instruction = toController
                ? FlowInstructionFactory.applyActions(FlowActionFactory.controllerOutput(), FlowActionFactory.portOutput(outputPort))
                : FlowInstructionFactory.applyActions(FlowActionFactory.portOutput(outputPort));
        flow.addInstruction(instruction);
        flow.setCookie(flowClassProviderService.getMacRoutingArpFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createConnectionTestFlow(IpAddress ipAddress) {
        // Matches ICMP packets to the given IPv4 address and sends them only to the controller,
        // without forwarding them to any port. No hard timeout is set here.
        Flow flow = new Flow(flowClassProviderService.getConnectionTestFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IPV4_DST, ipAddress));
        flow.addMatchField(FieldFactory.createBasicField(PV, IP_PROTO, IpProtocol.ICMP));

        FlowInstruction instruction = FlowInstructionFactory.applyActions(FlowActionFactory.controllerOutput());
        flow.addInstruction(instruction);
        flow.setCookie(flowClassProviderService.getConnectionTestFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createDhcpServerClientFlow() {
        // Matches DHCP replies, UDP from port 67 to port 68, with no address or in_port field, so
        // replies from any server on any port go to the controller.
        Flow flow = new Flow(flowClassProviderService.getDhcpFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IP_PROTO, IpProtocol.UDP));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_DST, PortNumber.valueOf(68)));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_SRC, PortNumber.valueOf(67)));

        FlowInstruction instruction = FlowInstructionFactory.applyActions(FlowActionFactory.controllerOutput());
        flow.addInstruction(instruction);
        flow.setCookie(flowClassProviderService.getDhcpFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createDhcpClientServerBroadcastGotoTable200Flow() {
        // Same match as the DHCP client broadcast flow, minus in_port, but it sends packets on to
        // table 200 instead of outputting them. No table id is set on the flow itself.
        Flow flow = new Flow(flowClassProviderService.getBroadcastDhcpGotoTableFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IPV4_DST, IpAddress.BROADCAST_IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IP_PROTO, IpProtocol.UDP));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_DST, PortNumber.valueOf(67)));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_SRC, PortNumber.valueOf(68)));
        FlowInstruction instruction = FlowInstructionFactory.gotoTable(TableId.valueOf(200));
        flow.addInstruction(instruction);
        flow.setCookie(flowClassProviderService.getBroadcastDhcpGotoTableFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createDnsUdpFlow() {
        // The four DNS flows share this class's priority and cookie and differ only in protocol
        // (UDP or TCP) and whether port 53 is the destination or the source.
        Flow flow = new Flow(flowClassProviderService.getDnsFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IP_PROTO, IpProtocol.UDP));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_DST, PortNumber.valueOf(53)));
        FlowInstruction instruction = FlowInstructionFactory.applyActions(FlowActionFactory.controllerOutput());
        flow.addInstruction(instruction);
        // The hard timeout comes from configuration; in OpenFlow a hard timeout removes the entry
        // after that many seconds regardless of traffic, so DNS capture must be reinstalled to
        // persist.
        flow.setHardTimeout(SpearConfig.getDnsFlowHardTimeout());
        flow.setCookie(flowClassProviderService.getDnsFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createDnsTcpFlow() {
        // TCP counterpart of the UDP flow: DNS queries to TCP port 53 go to the controller.
        Flow flow = new Flow(flowClassProviderService.getDnsFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IP_PROTO, IpProtocol.TCP));
        flow.addMatchField(FieldFactory.createBasicField(PV, TCP_DST, PortNumber.valueOf(53)));
        FlowInstruction instruction = FlowInstructionFactory.applyActions(FlowActionFactory.controllerOutput());
        flow.addInstruction(instruction);
        flow.setHardTimeout(SpearConfig.getDnsFlowHardTimeout());
        flow.setCookie(flowClassProviderService.getDnsFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createDnsFromServerUdpFlow() {
        // Matches DNS answers by UDP source port 53 and sends them to the controller.
        Flow flow = new Flow(flowClassProviderService.getDnsFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IP_PROTO, IpProtocol.UDP));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_SRC, PortNumber.valueOf(53)));
        FlowInstruction instruction = FlowInstructionFactory.applyActions(FlowActionFactory.controllerOutput());
        flow.addInstruction(instruction);
        flow.setHardTimeout(SpearConfig.getDnsFlowHardTimeout());
        flow.setCookie(flowClassProviderService.getDnsFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createDnsFromServerTcpFlow() {
        // Matches DNS answers by TCP source port 53; same timeout and cookie as the other DNS
        // flows.
        Flow flow = new Flow(flowClassProviderService.getDnsFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IP_PROTO, IpProtocol.TCP));
        flow.addMatchField(FieldFactory.createBasicField(PV, TCP_SRC, PortNumber.valueOf(53)));
        FlowInstruction instruction = FlowInstructionFactory.applyActions(FlowActionFactory.controllerOutput());
        flow.addInstruction(instruction);
        flow.setHardTimeout(SpearConfig.getDnsFlowHardTimeout());
        flow.setCookie(flowClassProviderService.getDnsFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createPortDisablingFlow(BigPortNumber port) {
        // Matches everything entering the port and has no actions, so the port forwards nothing
        // while this flow is in place.
        Flow flow = new Flow(flowClassProviderService.getPortDisablingFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, port));
        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setCookie(flowClassProviderService.getPortDisablingFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createPortBroadcastDisablingFlow(BigPortNumber port) {
        // Narrower than port disabling: only broadcast-MAC frames from the port are stopped.
        Flow flow = new Flow(flowClassProviderService.getPortBroadcastDisablingFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, port));
        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_DST, BROADCAST));
        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setCookie(flowClassProviderService.getPortBroadcastDisablingFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createPortMulticastDisablingFlow(BigPortNumber port) {
        Flow flow = new Flow(flowClassProviderService.getPortMulticastDisablingFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, port));
        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IPV4_DST, IpAddress.ip("224.0.0.0"), IpAddress.ip("240.0.0.0")));
        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setCookie(flowClassProviderService.getPortMulticastDisablingFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createPortMacDisablingFlow(BigPortNumber port, MacAddress macAddress) {
        // Stops only frames from this port that are addressed to the given destination MAC.
        Flow flow = new Flow(flowClassProviderService.getPortMacDisablingFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, port));
        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_DST, macAddress));
        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setCookie(flowClassProviderService.getPortMacDisablingFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createIP6DropFlow() {
        // Matches every IPv6 frame by EtherType alone, on any port, with no actions.
        Flow flow = new Flow(flowClassProviderService.getIp6DropFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv6));
        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setCookie(flowClassProviderService.getIp6DropFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createHardLockFlow() {
        // Priority and cookie come from SpearConfig, not from the class provider. The hard lock
        // has its own priority and cookie, so lifting the upgrade locks leaves it in place.
        Flow flow = new Flow(SpearConfig.getHardLockPriority());

        // No match fields, so the entry matches every packet; with no actions nothing is
        // forwarded.
        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setCookie(SpearConfig.getHardLockCookie());

        return flow;
    }

    @Override
    public Flow createTemporarilyPortBlockForDnsFromClientFlow(BigPortNumber port, int timeout) {
        // Blocks DNS queries (UDP to port 53) from one port for a limited time.
        Flow flow = new Flow(this.flowClassProviderService.getTemporarilyPortBlockForDnsFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, port));
        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IP_PROTO, IpProtocol.UDP));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_DST, PortNumber.valueOf(53)));
        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        // The caller's timeout becomes the hard timeout; in OpenFlow a value of 0 means the entry
        // never expires by time, so the block would stay until removed.
        flow.setHardTimeout(timeout);
        flow.setCookie(flowClassProviderService.getTemporarilyPortBlockForDnsFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createTemporarilyPortBlockForDnsFromServerFlow(BigPortNumber port, int timeout) {
        // Server-direction counterpart, matching UDP source port 53. It shares the priority and
        // cookie of the client-direction block, so the two cannot be told apart by cookie.
        Flow flow = new Flow(this.flowClassProviderService.getTemporarilyPortBlockForDnsFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, port));
        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IP_PROTO, IpProtocol.UDP));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_SRC, PortNumber.valueOf(53)));
        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setHardTimeout(timeout);
        flow.setCookie(flowClassProviderService.getTemporarilyPortBlockForDnsFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createTemporarilyPortBlockForDhcpFromClientFlow(BigPortNumber port, int timeout) {
        Flow flow = new Flow(this.flowClassProviderService.getTemporarilyPortBlockForDhcpFlowClass().actualPriority());

        // Blocks DHCP requests from the port: UDP from client port 68 to server port 67, with no
        // destination address field.
        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, port));
        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IP_PROTO, IpProtocol.UDP));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_SRC, PortNumber.valueOf(68)));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_DST, PortNumber.valueOf(67)));
        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setHardTimeout(timeout);
        flow.setCookie(flowClassProviderService.getTemporarilyPortBlockForDhcpFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createTemporarilyPortBlockForDhcpFromServerFlow(BigPortNumber port, int timeout) {
        Flow flow = new Flow(this.flowClassProviderService.getTemporarilyPortBlockForDhcpFlowClass().actualPriority());

        // Reverse of the client block: UDP from 67 to 68, with the same class, cookie and timeout
        // handling.
        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, port));
        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IP_PROTO, IpProtocol.UDP));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_SRC, PortNumber.valueOf(67)));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_DST, PortNumber.valueOf(68)));
        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setHardTimeout(timeout);
        flow.setCookie(flowClassProviderService.getTemporarilyPortBlockForDhcpFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createTemporarilyPortBlockForArpFlow(BigPortNumber port, int timeout) {
        Flow flow = new Flow(this.flowClassProviderService.getTemporarilyPortBlockForArpFlowClass().actualPriority());

        // Blocks every ARP frame from the port for the given time.
        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, port));
        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.ARP));
        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setHardTimeout(timeout);
        flow.setCookie(flowClassProviderService.getTemporarilyPortBlockForArpFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createChangesSwitchLockFlow() {
        Flow flow = new Flow(flowClassProviderService.getChangesSwitchLockFlowClass().actualPriority());

        // No match fields and no actions, so within its table every packet that reaches this entry
        // is not forwarded.
        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setCookie(flowClassProviderService.getChangesSwitchLockFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createChangesPortLockFlow(BigPortNumber port) {
        Flow flow = new Flow(flowClassProviderService.getChangesPortLockFlowClass().actualPriority());

        // Port-scoped form of the switch lock: only traffic entering this port is matched.
        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, port));
        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setCookie(flowClassProviderService.getChangesPortLockFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createUpgradeLockFlow() {
        // Priority and cookie are read from SpearConfig; the port overload below uses the same
        // pair, so a switch-wide and a port upgrade lock share one cookie.
        Flow flow = new Flow(SpearConfig.getUpgradeLockPriority());

        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setCookie(SpearConfig.getUpgradeLockCookie());

        return flow;
    }

    @Override
    public Flow createUpgradeLockFlow(BigPortNumber port) {
        Flow flow = new Flow(SpearConfig.getUpgradeLockPriority());

        // Matches only traffic entering this port; otherwise identical to the switch-wide upgrade
        // lock.
        flow.addMatchField(FieldFactory.createBasicField(PV, IN_PORT, port));
        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setCookie(SpearConfig.getUpgradeLockCookie());

        return flow;
    }

    @Override
    public Flow createHPNormalTable100Miss() {
        // A literal priority 0 with no match fields makes this the OpenFlow table-miss entry of
        // its table; the NORMAL action hands unmatched packets to the switch's regular forwarding.
        Flow flow = new Flow(0);

        FlowInstruction instruction = FlowInstructionFactory.applyActions(FlowActionFactory.normalOutput());
        flow.addInstruction(instruction);
        // Installed in table 100 instead of the flow's default table.
        flow.setTableId(TableId.valueOf(100));
        flow.setCookie(flowClassProviderService.getHPIpNormal().baseCookie());

        return flow;
    }

    @Override
    public Flow createGotoTable200FromTable100() {
        // No match fields, so every packet that reaches this entry in table 100 continues to table
        // 200; its priority decides which table-100 entries are checked first.
        Flow flow = new Flow(flowClassProviderService.getGotoTable200FlowClass().actualPriority());

        FlowInstruction instruction = FlowInstructionFactory.gotoTable(TableId.valueOf(200));
        flow.addInstruction(instruction);
        flow.setTableId(TableId.valueOf(100));
        flow.setCookie(flowClassProviderService.getGotoTable200FlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createArpGotoTable200Flow() {
        // Sends ARP frames on to table 200. No table id is set, so it is installed in whatever
        // table Flow defaults to.
        Flow flow = new Flow(flowClassProviderService.getArpGotoTableFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.ARP));
        FlowInstruction instruction = FlowInstructionFactory.gotoTable(TableId.valueOf(200));
        flow.addInstruction(instruction);
        flow.setCookie(flowClassProviderService.getArpGotoTableFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createDhcpServerClientGotoTable200Flow() {
        // DHCP replies (UDP 67 to 68) go on to table 200; the priority and cookie come from the
        // MAC routing DHCP goto-table class, not the DHCP class.
        Flow flow = new Flow(flowClassProviderService.getMacRoutingDhcpGotoTableFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        flow.addMatchField(FieldFactory.createBasicField(PV, IP_PROTO, IpProtocol.UDP));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_DST, PortNumber.valueOf(68)));
        flow.addMatchField(FieldFactory.createBasicField(PV, UDP_SRC, PortNumber.valueOf(67)));
        FlowInstruction instruction = FlowInstructionFactory.gotoTable(TableId.valueOf(200));
        flow.addInstruction(instruction);
        flow.setCookie(flowClassProviderService.getMacRoutingDhcpGotoTableFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createOvSwitchGotoTable100FromTable0IPv4Flow() {
        Flow flow = new Flow(flowClassProviderService.getOvSwitchGotoTable100IPv4FlowClass().actualPriority());

        // Only IPv4 frames take this path; the ARP counterpart below covers ARP.
        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        // The flow is installed in table 0 and jumps to table 100.
        FlowInstruction instruction = FlowInstructionFactory.gotoTable(TableId.valueOf(100));
        flow.addInstruction(instruction);
        flow.setTableId(TableId.valueOf(0));
        flow.setCookie(flowClassProviderService.getOvSwitchGotoTable100IPv4FlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createOvSwitchGotoTable100FromTable0ArpFlow() {
        // ARP counterpart of the IPv4 jump: ARP frames in table 0 go on to table 100.
        Flow flow = new Flow(flowClassProviderService.getOvSwitchGotoTable100ArpFlowClass().actualPriority());

        flow.addMatchField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.ARP));
        FlowInstruction instruction = FlowInstructionFactory.gotoTable(TableId.valueOf(100));
        flow.addInstruction(instruction);
        flow.setTableId(TableId.valueOf(0));
        flow.setCookie(flowClassProviderService.getOvSwitchGotoTable100ArpFlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createOvSwitchTableMiss0DropFlow() {
        // Catch-all entry for table 0 with no actions; IPv4 and ARP frames still reach table 100
        // only if the two jump flows above have a higher priority.
        Flow flow = new Flow(flowClassProviderService.getOvSwitchTableMiss0FlowClass().actualPriority());

        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setTableId(TableId.valueOf(0));
        flow.setCookie(flowClassProviderService.getOvSwitchTableMiss0FlowClass().baseCookie());

        return flow;
    }

    @Override
    public Flow createTableMiss200DropFlow() {
        // Catch-all entry for table 200 with no actions, so packets sent there by the goto flows
        // and matching nothing else are not forwarded.
        Flow flow = new Flow(flowClassProviderService.getTableMiss200FlowClass().actualPriority());

        FlowInstruction instruction = FlowInstructionFactory.applyActions();
        flow.addInstruction(instruction);
        flow.setTableId(TableId.valueOf(200));
        // Base plus a fixed 1, the same cookie scheme as the other table-miss flow.
        flow.setCookie(flowClassProviderService.getTableMiss200FlowClass().baseCookie() + 1L);

        return flow;
    }
}
