/*
 * Builds the match and instruction for each switch flow type: flooding broadcast, multicast and
 * ARP; carrying DHCP exchanges; unicast routing by destination MAC; and dropping by port or by
 * IPv6. Each method builds a new match for the configured protocol version and adds the header
 * fields. It wraps the output actions into one apply-actions or goto-table instruction, then
 * builds a Flow with a priority from the matching flow class. It sets the table id and cookie
 * last. Table 100 holds generic and goto-table entries, and table 200 holds the per-port ARP and
 * DHCP broadcast entries that those goto flows lead to.
 */
package com.beltalio.spear.flow.builder;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.FieldFactory;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MutableMatch;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.flow.api.FlowClassProviderService;
import com.beltalio.spear.flow.factory.SimpleActionFactory;
import com.beltalio.spear.flow.factory.SimpleInstructionFactory;
import com.beltalio.spear.flow.model.Flow;

import java.util.Set;

public class FlowBuilderProvision extends FlowBuilderBase {

    /**
     * This is read once from the configuration when the class initialises. Every match and field
     * here and in the subclass is built for this same version.
     */
    protected static final ProtocolVersion PV = SpearConfig.getProtocolVersion();

    public FlowBuilderProvision(FlowClassProviderService flowClassProviderService) {
        super(flowClassProviderService);
    }

    @Override
    public Flow createBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_DST, MacAddress.BROADCAST));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IN_PORT, fromPort));
        // The array is sized exactly to the set, so the loop fills every slot.
        final Action actions[] = new Action[toPorts.size()];
        int i = 0;
        for (BigPortNumber toPort : toPorts) {
            actions[i] = SimpleActionFactory.portOutput(toPort);
            i++;
        }
        final Instruction instruction = SimpleInstructionFactory.applyActions(actions);
        final Flow flow = new Flow(flowClassProviderService.getBroadcastFlowClass().priority(), match, instruction);
        flow.setTableId(TableId.valueOf(100));
        flow.setCookie(flowClassProviderService.getBroadcastFlowClass().baseCookie() + 1);
        return flow;
    }

    @Override
    public Flow createMulticastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
        match.addField(
                FieldFactory.createBasicField(PV, OxmBasicFieldType.IPV4_DST, IpAddress.ip("224.0.0.0"), IpAddress.ip(
                        "240.0.0.0")));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IN_PORT, fromPort));
        final Action actions[] = new Action[toPorts.size()];
        int i = 0;
        for (BigPortNumber toPort : toPorts) {
            actions[i] = SimpleActionFactory.portOutput(toPort);
            i++;
        }
        final Instruction instruction = SimpleInstructionFactory.applyActions(actions);
        final Flow flow = new Flow(flowClassProviderService.getMulticastFlowClass().priority(), match, instruction);
        flow.setTableId(TableId.valueOf(100));
        flow.setCookie(flowClassProviderService.getMulticastFlowClass().baseCookie() + 1);
        return flow;
    }

    @Override
    public Flow createIpBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IPV4_DST, IpAddress.ip("255.255.255.255")));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IN_PORT, fromPort));
        final Action actions[] = new Action[toPorts.size()];
        int i = 0;
        for (BigPortNumber toPort : toPorts) {
            actions[i] = SimpleActionFactory.portOutput(toPort);
            i++;
        }
        final Instruction instruction = SimpleInstructionFactory.applyActions(actions);
        final Flow flow = new Flow(flowClassProviderService.getIpBroadcastFlowClass().priority(), match, instruction);
        flow.setTableId(TableId.valueOf(100));
        flow.setCookie(flowClassProviderService.getIpBroadcastFlowClass().baseCookie() + 1);
        return flow;
    }

    /**
     * This matches DHCP client-to-server broadcasts, UDP source 68 to destination 67, from any
     * port. They are sent on to table 200, where createDhcpClientServerBroadcastFlow adds per-port
     * entries for the same fields plus IN_PORT.
     */
    public Flow createDhcpClientServerBroadcastGotoTableFlow() {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IPV4_DST, IpAddress.BROADCAST_IPv4));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));
        // IP_PROTO UDP must come before the UDP port fields because OpenFlow requires it as their
        // prerequisite.
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.UDP_DST, PortNumber.valueOf(67)));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.UDP_SRC, PortNumber.valueOf(68)));
        final Instruction instruction = SimpleInstructionFactory.gotoTable(TableId.valueOf(200));
        final Flow flow = new Flow(flowClassProviderService.getBroadcastDhcpGotoTableFlowClass().priority(),
                                   match,
                                   instruction);
        flow.setTableId(TableId.valueOf(100));
        flow.setCookie(flowClassProviderService.getBroadcastDhcpGotoTableFlowClass().baseCookie());
        return flow;
    }

    @Override
    public Flow createDhcpClientServerBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IPV4_DST, IpAddress.BROADCAST_IPv4));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IN_PORT, fromPort));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.UDP_DST, PortNumber.valueOf(67)));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.UDP_SRC, PortNumber.valueOf(68)));
        // The controller action takes slot 0 and the ports follow. The index is increased before
        // each write, so the ports land in slots 1 to n. For example, ports {3, 5} give
        // [controller, port 3, port 5], in set order.
        final Action actions[] = new Action[toPorts.size() + 1];
        int i = 0;
        actions[i] = SimpleActionFactory.controllerOutput();
        for (BigPortNumber toPort : toPorts) {
            i++;
            actions[i] = SimpleActionFactory.portOutput(toPort);
        }
        final Instruction instruction = SimpleInstructionFactory.applyActions(actions);
        final Flow flow = new Flow(flowClassProviderService.getBroadcastDhcpFlowClass().priority(), match, instruction);
        flow.setTableId(TableId.valueOf(200));
        flow.setCookie(flowClassProviderService.getBroadcastDhcpFlowClass().baseCookie() + 1);
        return flow;
    }

    @Override
    public Flow createTableMissControllerRedirectionFlow() {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));

        final Instruction instruction = SimpleInstructionFactory.applyActions(SimpleActionFactory.controllerOutput());
        final Flow flow = new Flow(flowClassProviderService.getTableMissFlowClass().priority(), match, instruction);
        flow.setTableId(TableId.valueOf(100));
        flow.setCookie(flowClassProviderService.getTableMissFlowClass().baseCookie() + 1);
        return flow;
    }

    /**
     * Every ARP frame in table 100 jumps to table 200, where per-port ARP flows and ARP MAC
     * routing flows decide where it goes.
     */
    public Flow createArpGotoTableFlow() {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_TYPE, EthernetType.ARP));
        final Instruction instruction = SimpleInstructionFactory.gotoTable(TableId.valueOf(200));
        final Flow flow = new Flow(flowClassProviderService.getArpGotoTableFlowClass().priority(), match, instruction);
        flow.setTableId(TableId.valueOf(100));
        flow.setCookie(flowClassProviderService.getArpGotoTableFlowClass().baseCookie());
        return flow;
    }

    @Override
    public Flow createArpFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts, boolean toController) {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_TYPE, EthernetType.ARP));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IN_PORT, fromPort));

        Action actions[];
        if (toController) {
            actions = new Action[toPorts.size() + 1];
            int i = 0;
            // The controller action is at index 0, and the ports fill indexes 1 to n through the
            // pre-increment in the loop below.
            actions[i] = SimpleActionFactory.controllerOutput();
            for (BigPortNumber toPort : toPorts) {
                i++;
                actions[i] = SimpleActionFactory.portOutput(toPort);
            }
        }
        else {
            // Without a controller copy, the array is exactly the port count, and the
            // post-increment writes the ports starting at index 0.
            actions = new Action[toPorts.size()];
            int i = 0;
            for (BigPortNumber toPort : toPorts) {
                actions[i++] = SimpleActionFactory.portOutput(toPort);
            }
        }
        final Instruction instruction = SimpleInstructionFactory.applyActions(actions);
        final Flow flow = new Flow(flowClassProviderService.getBroadcastArpFlowClass().priority(), match, instruction);
        flow.setTableId(TableId.valueOf(200));
        flow.setCookie(flowClassProviderService.getBroadcastArpFlowClass().baseCookie() + 1);
        return flow;
    }

    @Override
    public Flow createMacRoutingFlow(MacAddress macAddress, BigPortNumber outputPort) {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_DST, macAddress));

        final Instruction instruction = SimpleInstructionFactory.applyActions(
                SimpleActionFactory.portOutput(outputPort));
        final Flow flow = new Flow(flowClassProviderService.getMacRoutingFlowClass().priority(), match, instruction);
        flow.setCookie(flowClassProviderService.getMacRoutingFlowClass().baseCookie());
        flow.setTableId(TableId.valueOf(100));
        return flow;
    }

    @Override
    public Flow createMacRoutingArpFlow(MacAddress macAddress, BigPortNumber outputPort, boolean toController) {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_DST, macAddress));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_TYPE, EthernetType.ARP));

        final Instruction instruction;
        if (toController) {
            instruction = SimpleInstructionFactory.applyActions(
                    SimpleActionFactory.controllerOutput(),
                    SimpleActionFactory.portOutput(outputPort));
        }
        else {
            instruction = SimpleInstructionFactory.applyActions(
                    SimpleActionFactory.portOutput(outputPort));
        }
        final Flow flow = new Flow(flowClassProviderService.getMacRoutingArpFlowClass().priority(),
                                   match, instruction);
        flow.setTableId(TableId.valueOf(200));
        flow.setCookie(flowClassProviderService.getMacRoutingArpFlowClass().baseCookie());
        return flow;
    }

    @Override
    public Flow createMacRoutingDhcpServerClientFlow(MacAddress macAddress, BigPortNumber outputPort) {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_DST, macAddress));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.UDP_DST, PortNumber.valueOf(68)));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.UDP_SRC, PortNumber.valueOf(67)));

        final Instruction instruction = SimpleInstructionFactory.applyActions(
                SimpleActionFactory.portOutput(outputPort),
                SimpleActionFactory.controllerOutput());
        final Flow flow = new Flow(flowClassProviderService.getMacRoutingDhcpFlowClass().priority(), match, instruction);
        flow.setTableId(TableId.valueOf(200));
        flow.setCookie(flowClassProviderService.getMacRoutingDhcpFlowClass().baseCookie());
        return flow;
    }

    /**
     * There is no IPV4_DST or ETH_DST field, so every server-to-client DHCP reply moves to table
     * 200, unicast or broadcast, whatever port it arrived on.
     */
    public Flow createDhcpServerClientGotoTableFlow() {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.UDP_DST, PortNumber.valueOf(68)));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.UDP_SRC, PortNumber.valueOf(67)));
        final Instruction instruction = SimpleInstructionFactory.gotoTable(TableId.valueOf(200));
        final Flow flow = new Flow(flowClassProviderService.getMacRoutingDhcpGotoTableFlowClass().priority(),
                                   match,
                                   instruction);
        flow.setTableId(TableId.valueOf(100));
        flow.setCookie(flowClassProviderService.getMacRoutingDhcpGotoTableFlowClass().baseCookie());
        return flow;
    }

    @Override
    public Flow createPortDisablingFlow(BigPortNumber port) {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IN_PORT, port));
        final Instruction instruction = SimpleInstructionFactory.applyActions();
        final Flow flow = new Flow(flowClassProviderService.getPortDisablingFlowClass().priority(),
                                   match,
                                   instruction);
        flow.setTableId(TableId.valueOf(100));
        flow.setCookie(flowClassProviderService.getPortDisablingFlowClass().baseCookie());
        return flow;
    }

    @Override
    public Flow createIP6DropFlow() {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv6));
        final Instruction instruction = SimpleInstructionFactory.applyActions();
        final Flow flow = new Flow(flowClassProviderService.getIp6DropFlowClass().priority(), match, instruction);
        flow.setCookie(flowClassProviderService.getIp6DropFlowClass().baseCookie());
        flow.setTableId(TableId.valueOf(100));
        return flow;
    }
}
