package com.beltalio.spear.flow.builder;

import static com.hp.of.lib.match.OxmBasicFieldType.ETH_DST;
import static com.hp.of.lib.match.OxmBasicFieldType.ETH_TYPE;
import static com.hp.of.lib.match.OxmBasicFieldType.IN_PORT;
import static com.hp.of.lib.match.OxmBasicFieldType.IPV4_DST;
import static com.hp.of.lib.match.OxmBasicFieldType.IP_PROTO;
import static com.hp.of.lib.match.OxmBasicFieldType.UDP_DST;
import static com.hp.of.lib.match.OxmBasicFieldType.UDP_SRC;
import static com.hp.util.ip.IpAddress.BROADCAST_IPv4;
import static com.beltalio.spear.flow.factory.SimpleActionFactory.controllerOutput;
import static com.beltalio.spear.flow.factory.SimpleActionFactory.portOutput;
import static com.beltalio.spear.flow.factory.SimpleInstructionFactory.applyActions;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.FieldFactory;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MutableMatch;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.flow.api.FlowClassProviderService;
import com.beltalio.spear.flow.factory.SimpleActionFactory;
import com.beltalio.spear.flow.model.Flow;

import java.util.Set;

/**
 * Base flow creator
 *
 */
public class FlowBuilderBase {

    /**
     * Read once when the class loads. Every match and flow in this class is built for this
     * version.
     */
    protected static final ProtocolVersion PV = SpearConfig.getProtocolVersion();

    protected FlowClassProviderService flowClassProviderService;

    public FlowBuilderBase(final FlowClassProviderService flowClassProviderService){
        this.flowClassProviderService = flowClassProviderService;
    }

    /**
     * Constructs broadcast flow
     *
     * Matches:
     *      Eth destination: BROADCAST
     *      InPort: fromPort
     * Actions:
     *      PortOut: toPort for each toPort
     *
     * @param fromPort - port number from which we should catch packet
     * @param toPorts - list of port numbers to output packet
     * @return Flow object
     */
    public Flow createBroadcastFlow(final BigPortNumber fromPort, final Set<BigPortNumber> toPorts){
        // The limited-broadcast MAC on a single in port. One flow is needed per ingress port.
        MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, ETH_DST, MacAddress.BROADCAST));
        match.addField(FieldFactory.createBasicField(PV, IN_PORT, fromPort));

        // One output action per target port, in the set's iteration order. An empty set gives an
        // instruction with no actions, the same shape createPortDisablingFlow uses to drop
        // packets.
        Action[] actions = new Action[toPorts.size()];
        int i = 0;
        for(BigPortNumber toPort : toPorts){
            actions[i] = portOutput(toPort);
            i++;
        }

        Instruction instruction = applyActions(actions);

        // Priority and cookie come from the broadcast FlowClass, so changing that class moves
        // every flow built here.
        Flow broadcastFlow = new Flow(flowClassProviderService.getBroadcastFlowClass().priority(), match, instruction);
        // Only this builder pins table 0. The other builders in this class leave the table id
        // unset.
        broadcastFlow.setTableId(TableId.valueOf(0));
        // The port redirection builders use baseCookie + 1, while the MAC routing, port disabling
        // and IPv6 drop flows use baseCookie itself. A removal by cookie only finds a flow if it
        // uses the same offset.
        broadcastFlow.setCookie(flowClassProviderService.getBroadcastFlowClass().baseCookie() + 1);

        return broadcastFlow;
    }

    /**
     * Constructs Multicast flow
     *
     * Matches:
     *      Eth type: IPv4
     *      IPv4 destination: 224.0.0.0 with mask 240.0.0.0
     *      InPort: fromPort
     * Actions:
     *      PortOut: toPort for each toPort
     *
     * @param fromPort - port number from which we should catch packet
     * @param toPorts - list of port numbers to output packet
     * @return Flow object
     */
    public Flow createMulticastFlow(final BigPortNumber fromPort, Set<BigPortNumber> toPorts){
        MutableMatch match = MatchFactory.createMatch(PV);
        // IPV4_DST is only valid after an ETH_TYPE IPv4 match, per the OpenFlow match
        // prerequisites.
        match.addField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        match.addField(FieldFactory.createBasicField(PV, IPV4_DST, IpAddress.ip("224.0.0.0"), IpAddress.ip("240.0.0.0")));
        match.addField(FieldFactory.createBasicField(PV, IN_PORT, fromPort));

        Action[] actions = new Action[toPorts.size()];
        int i = 0;
        for(BigPortNumber toPort : toPorts){
            actions[i] = portOutput(toPort);
            i++;
        }

        Instruction instruction = applyActions(actions);

        Flow multicastFlow = new Flow(flowClassProviderService.getMulticastFlowClass().priority(), match, instruction);
        multicastFlow.setCookie(flowClassProviderService.getMulticastFlowClass().baseCookie() + 1);

        return multicastFlow;
    }

    /**
     * Constructs IP Broadcast flow
     *
     * Matches:
     *      Eth type: IPv4
     *      IPv4 destination: BROADCAST
     *      InPort: fromPort
     * Actions:
     *      PortOut: toPort for each toPort
     *
     * @param fromPort - port number from which we should catch packet
     * @param toPorts - list of port numbers to output packet
     * @return Flow object
     */
    public Flow createIpBroadcastFlow(final BigPortNumber fromPort, Set<BigPortNumber> toPorts){
        MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        // Matches only the limited broadcast 255.255.255.255. Subnet-directed broadcasts fall
        // through to lower-priority flows.
        match.addField(FieldFactory.createBasicField(PV, IPV4_DST, IpAddress.ip("255.255.255.255")));
        match.addField(FieldFactory.createBasicField(PV, IN_PORT, fromPort));

        Action[] actions = new Action[toPorts.size()];
        int i = 0;
        for(BigPortNumber toPort : toPorts){
            actions[i] = portOutput(toPort);
            i++;
        }

        Instruction instruction = applyActions(actions);

        Flow multicastFlow = new Flow(flowClassProviderService.getIpBroadcastFlowClass().priority(), match, instruction);
        multicastFlow.setCookie(flowClassProviderService.getIpBroadcastFlowClass().baseCookie() + 1);

        return multicastFlow;
    }

    /**
     * Constructs broadcast DHCP flow
     *
     * Matches:
     *      Eth type: IPv4
     *      IPv4 destination: 255.255.255.255
     *      IPv4 Protocol: UDP
     *      UDP destination: 67
     *      UDP source: 68
     *      InPort: fromPort
     * Actions:
     *      Controller Out
     *      PortOut: toPort for each toPort
     *
     * @param fromPort - port number from which we should catch packet
     * @param toPorts - list of port numbers to output packet
     * @return Flow object
     */
    public Flow createDhcpClientServerBroadcastFlow(final BigPortNumber fromPort, Set<BigPortNumber> toPorts){
        MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        match.addField(FieldFactory.createBasicField(PV, IPV4_DST, BROADCAST_IPv4));
        // UDP_DST and UDP_SRC require IP_PROTO UDP to be present, so this field must stay in the
        // match.
        match.addField(FieldFactory.createBasicField(PV, IP_PROTO, IpProtocol.UDP));
        match.addField(FieldFactory.createBasicField(PV, IN_PORT, fromPort));
        // Destination 67 with source 68 is the DHCP client-to-server direction. The reverse
        // direction is built in createMacRoutingDhcpServerClientFlow.
        match.addField(FieldFactory.createBasicField(PV, UDP_DST, PortNumber.valueOf(67)));
        match.addField(FieldFactory.createBasicField(PV, UDP_SRC, PortNumber.valueOf(68)));

        // One slot more than the ports for the controller action. Index 0 holds it, and i is
        // incremented before each write, so the ports land in 1..n.
        Action[] actions = new Action[toPorts.size()+1];
        int i = 0;
        actions[i] = controllerOutput();
        for(BigPortNumber toPort : toPorts){
            i++;
            actions[i] = portOutput(toPort);
        }

        Instruction instruction = applyActions(actions);

        Flow flow = new Flow(flowClassProviderService.getBroadcastDhcpFlowClass().priority(), match, instruction);
        flow.setCookie(flowClassProviderService.getBroadcastDhcpFlowClass().baseCookie()+1);

        return flow;
    }

    /**
     * Constructs table miss flow
     *
     * Matches:
     *      Eth type: IPv4
     * Actions:
     *      Controller Out
     *
     * @return Flow object
     */
    public Flow createTableMissControllerRedirectionFlow(){
        MutableMatch match = MatchFactory.createMatch(PV);
        // Only IPv4 packets are caught here. Other ethertypes get nothing from this flow.
        match.addField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));

        Instruction instruction = applyActions(controllerOutput());

        // The FlowClass priority decides which flows take precedence over this one.
        Flow defaultFlow = new Flow(flowClassProviderService.getTableMissFlowClass().priority(), match, instruction);
        defaultFlow.setCookie(flowClassProviderService.getTableMissFlowClass().baseCookie()+1);

        return defaultFlow;
    }

    /**
     * Constructs port redirecting flows for ARP packets
     *
     * Matches:
     *      Eth type: ARP
     *      InPort: fromPort
     * Actions:
     *      PortOut: toPort for each toPort
     *      Controller Out (optionally)
     *
     * @param fromPort - port number from which we should catch packet
     * @param toPorts - list of port numbers to output packet
     * @param toController - output packet to controller or not
     * @return Flow object
     */
    public Flow createArpFlow(final BigPortNumber fromPort, final Set<BigPortNumber> toPorts, final boolean toController){
        MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.ARP));
        match.addField(FieldFactory.createBasicField(PV, IN_PORT, fromPort));

        Action[] actions;
        int i = 0;
        // With toController the controller output is placed first, before the port outputs.
        // Without it the array holds only port outputs.
        if(toController){
            actions = new Action[toPorts.size()+1];
            actions[i] = controllerOutput();
            for(BigPortNumber toPort : toPorts){
                i++;
                actions[i] = portOutput(toPort);
            }
        }else{
            actions = new Action[toPorts.size()];
            for(BigPortNumber toPort : toPorts){
                actions[i++] = portOutput(toPort);
            }
        }

        Instruction instruction = applyActions(actions);

        Flow arpFlow = new Flow(flowClassProviderService.getBroadcastArpFlowClass().priority(), match, instruction);
        arpFlow.setCookie(flowClassProviderService.getBroadcastArpFlowClass().baseCookie()+1);

        return arpFlow;
    }

    /**
     * Constructs MAC routing flow
     *
     * Matches:
     *      Eth dst: macAddress
     * Actions:
     *      PortOut: outputPort
     *
     * @param macAddress - mac address
     * @param outputPort - port number to output packet
     * @return Flow object
     */
    public Flow createMacRoutingFlow(final MacAddress macAddress, final BigPortNumber outputPort){
        MutableMatch match = MatchFactory.createMatch(PV);
        // Matches the destination MAC on any in port and any ethertype. The ARP and DHCP variants
        // add fields and use their own classes to sit apart from this flow.
        match.addField(FieldFactory.createBasicField(PV, ETH_DST, macAddress));

        Instruction instruction = applyActions(SimpleActionFactory.portOutput(outputPort));

        Flow macRoutingFlow = new Flow(flowClassProviderService.getMacRoutingFlowClass().priority(), match, instruction);
        // No + 1 here. All MAC routing flows share one cookie and differ only by their match.
        macRoutingFlow.setCookie(flowClassProviderService.getMacRoutingFlowClass().baseCookie());

        return macRoutingFlow;
    }

    /**
     * Constructs MAC routing ARP flow
     *
     * Matches:
     *      Eth dst: macAddress
     *      Eth type: ARP
     * Actions:
     *      Controller Out (optionally)
     *      PortOut: outputPort
     *
     * @param macAddress - mac address
     * @param outputPort - port number to output packet
     * @param toController - output packet to controller or not
     * @return Flow object
     */
    public Flow createMacRoutingArpFlow(final MacAddress macAddress, final BigPortNumber outputPort, boolean toController){
        MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, ETH_DST, macAddress));
        match.addField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.ARP));

        Instruction instruction;
        if(toController){
            // The controller copy is sent before the port output.
            instruction = applyActions(controllerOutput(), SimpleActionFactory.portOutput(outputPort));
        }else {
            instruction = applyActions(SimpleActionFactory.portOutput(outputPort));
        }

        Flow macRoutingFlow = new Flow(flowClassProviderService.getMacRoutingArpFlowClass().priority(), match, instruction);
        macRoutingFlow.setCookie(flowClassProviderService.getMacRoutingArpFlowClass().baseCookie());

        return macRoutingFlow;
    }

    /**
     * Constructs MAC routing DHCP flow for Server->Client way
     *
     * Matches:
     *      Eth dst: macAddress
     *      Eth type: IPv4
     *      IPv4 Protocol: UDP
     *      UDP destination: 68
     *      UDP source: 67
     * Actions:
     *      PortOut: outputPort
     *      ControllerOut
     *
     * @param macAddress - mac address
     * @param outputPort - port number to output packet
     * @return Flow object
     */
    public Flow createMacRoutingDhcpServerClientFlow(final MacAddress macAddress, final BigPortNumber outputPort){
        MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, ETH_DST, macAddress));
        match.addField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv4));
        match.addField(FieldFactory.createBasicField(PV, IP_PROTO, IpProtocol.UDP));
        // Destination 68 with source 67 is the DHCP server-to-client direction.
        match.addField(FieldFactory.createBasicField(PV, UDP_DST, PortNumber.valueOf(68)));
        match.addField(FieldFactory.createBasicField(PV, UDP_SRC, PortNumber.valueOf(67)));

        // Here the port output comes first and the controller second, the reverse of the
        // client-to-server order.
        Instruction instruction = applyActions(SimpleActionFactory.portOutput(outputPort), controllerOutput());

        Flow macRoutingFlow = new Flow(flowClassProviderService.getMacRoutingDhcpFlowClass().priority(), match, instruction);
        macRoutingFlow.setCookie(flowClassProviderService.getMacRoutingDhcpFlowClass().baseCookie());

        return macRoutingFlow;
    }

    /**
     * Constructs Port disabling flow
     *
     * Matches:
     *      INPORT: port
     * Actions:
     *      None
     *
     * @param port - number of port for disabling
     * @return disabling flow
     */
    public Flow createPortDisablingFlow(final BigPortNumber port){
        MutableMatch match = MatchFactory.createMatch(PV);
        // Matches every packet from this port regardless of type, so its priority decides which
        // other flows it overrides.
        match.addField(FieldFactory.createBasicField(PV, IN_PORT, port));

        // An instruction with no actions sends the packet nowhere, which drops it.
        Instruction instruction = applyActions();

        Flow disablingFlow = new Flow(flowClassProviderService.getPortDisablingFlowClass().priority(), match, instruction);
        disablingFlow.setCookie(flowClassProviderService.getPortDisablingFlowClass().baseCookie());

        return disablingFlow;
    }

    /**
     * Constructs IP6 dropping flow
     *
     * Matches:
     *      ETH_TYPE: IPv6
     * Actions:
     *      Drop
     *
     * @return ip6 dropping flow
     */
    public Flow createIP6DropFlow(){
        MutableMatch match = MatchFactory.createMatch(PV);
        // Any IPv6 frame, from any port, is matched and then dropped by the empty action list
        // below.
        match.addField(FieldFactory.createBasicField(PV, ETH_TYPE, EthernetType.IPv6));

        Instruction instruction = applyActions();

        Flow ip6DroppingFlow = new Flow(flowClassProviderService.getIp6DropFlowClass().priority(), match, instruction);
        ip6DroppingFlow.setCookie(flowClassProviderService.getIp6DropFlowClass().baseCookie());

        return ip6DroppingFlow;
    }
}
