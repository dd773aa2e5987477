/*
 * Translates a stored Action into an OpenFlow 1.3 flow rule in one of two forms. getOfmFlowMod
 * builds an ADD flow-mod message with the library's factories, and createFlow builds the program's
 * own Flow model. Both methods derive the same match fields from the action's MAC, IPv4,
 * transport-port and VLAN values. Both then walk the action's JSON flowActions list, turning each
 * entry into an instruction or an apply-action. The class has no fields; each call builds its
 * objects from scratch.
 */
package com.beltalio.spear.businesslogic.networkprogramming.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.instr.InstructionFactory;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.match.FieldFactory;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MutableMatch;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.VlanId;
import com.beltalio.spear.businesslogic.flow.factory.FlowActionFactory;
import com.beltalio.spear.businesslogic.flow.factory.FlowInstructionFactory;
import com.beltalio.spear.businesslogic.flow.factory.SimpleActionFactory;
import com.beltalio.spear.businesslogic.flow.factory.SimpleInstructionFactory;
import com.beltalio.spear.businesslogic.flow.model.Flow;
import com.beltalio.spear.businesslogic.flow.model.FlowAction;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.enums.TransportProtocol;
import com.beltalio.spear.utils.json.NodeParser;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class OfmFlowModGenerator {

    /**
     * Returns Flow Mod Message object converted from Action model
     *
     * @param action action from framework to be converted into OFMFlowMod
     * @return OfmFlowMod object
     */
    public OfmMutableFlowMod getOfmFlowMod(Action action) {
        final ProtocolVersion pv = ProtocolVersion.V_1_3;
        MutableMatch match = MatchFactory.createMatch(pv);
        // The IPv4 ethertype is added whenever any IPv4 address or TCP/UDP field will follow,
        // because OpenFlow requires that prerequisite for IPV4_* and IP_PROTO fields. equals is
        // called on the transport protocol here, so it must not be null.
        if (action.getSourceIpMatch() != null || action.getDestinationIpMatch() != null || action.getTransportProtocol().equals(TransportProtocol.UDP) || action.getTransportProtocol().equals(TransportProtocol.TCP)) {
            match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
        }

        if (action.getSourceMacMatch() != null) {
            MacAddress src = action.getSourceMacMatch();
            match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.ETH_SRC, src));
        }

        if (action.getDestinationMacMatch() != null) {
            MacAddress dst = action.getDestinationMacMatch();
            match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.ETH_DST, dst));
        }

        if (action.getSourceIpMatch() != null) {
            IpAddress src = action.getSourceIpMatch();
            IpAddress srcMask = action.getSourceIpMatchMask();
            match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.IPV4_SRC, src, srcMask));
        }

        if (action.getDestinationIpMatch() != null) {
            IpAddress dst = action.getDestinationIpMatch();
            IpAddress dstMask = action.getDestinationIpMatchMask();
            match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.IPV4_DST, dst, dstMask));
        }

        // IP_PROTO is added before the port fields as their prerequisite. Port values are only
        // used for UDP or TCP and are ignored for any other protocol.
        if (action.getTransportProtocol().equals(TransportProtocol.UDP)) {
            match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));

            if (action.getSourcePortMatch() != null) {
                match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.UDP_SRC, PortNumber.valueOf(action.getSourcePortMatch())));
            }
            if (action.getDestinationPortMatch() != null) {
                match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.UDP_DST, PortNumber.valueOf(action.getDestinationPortMatch())));
            }

        } else if (action.getTransportProtocol().equals(TransportProtocol.TCP)) {
            match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.IP_PROTO, IpProtocol.TCP));

            if (action.getSourcePortMatch() != null) {
                match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.TCP_SRC, PortNumber.valueOf(action.getSourcePortMatch())));
            }
            if (action.getDestinationPortMatch() != null) {
                match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.TCP_DST, PortNumber.valueOf(action.getDestinationPortMatch())));
            }
        }

        // handle the VLAN ID field
        if (action.getVlan() != null) {
            // A non-null VLAN adds a VLAN_VID match built through VlanId.vlan.
            match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.VLAN_VID, VlanId.vlan(action.getVlan())));
        }

        OfmMutableFlowMod omfm = (OfmMutableFlowMod) MessageFactory.create(pv, MessageType.FLOW_MOD, FlowModCommand.ADD);

        // This single APPLY_ACTIONS instruction collects the output and set-field actions from the
        // loop below. It is attached only after the loop, so it follows any GOTO_TABLE instruction
        // added along the way.
        InstrMutableAction instruction = InstructionFactory.createMutableInstruction(pv, InstructionType.APPLY_ACTIONS);

        Match immMatch = (Match) match.toImmutable();

        // Timeouts of 0 mean the entry never expires by timeout. The cookie starts at 0 and is
        // replaced just below when the action has one.
        omfm
                .tableId(TableId.valueOf(action.getTableId()))
                .priority(action.getPriority())
                .cookie(0L)
                .hardTimeout(0)
                .idleTimeout(0)
                .match(immMatch);

        if(action.getCookie() != null)
            omfm.cookie(action.getCookie());

        // Collapses runs of COPY_PACKET_TO_VLAN into one controller output. FORWARD and
        // SET_DEST_MAC reset it, but GOTO_TABLE does not. For example, COPY, COPY, FORWARD, COPY
        // gives controller, output, controller.
        boolean lastCopyVlan = false;

        for (JsonNode jsonNode : action.getFlowActions()) {
            ObjectNode flowActionNode = (ObjectNode) jsonNode;
            String elemType = NodeParser.getString(flowActionNode, "type");
            // A type not listed here, such as CONTROLLER, which only createFlow handles, is
            // skipped without error.
            switch (elemType) {
                case "GOTO_TABLE":
                    // GOTO_TABLE becomes its own instruction on the flow-mod and is not part of
                    // the apply-actions list.
                    TableId tableId = TableId.valueOf(NodeParser.getInteger(flowActionNode, "gotoTable"));

                    omfm.addInstruction(SimpleInstructionFactory.gotoTable(tableId));
                    break;
                case "FORWARD": {
                    Long port = NodeParser.getLong(flowActionNode, "outputPortNumber");

                    // The port is read as a Long and wrapped as a BigPortNumber for the OUTPUT
                    // action.
                    instruction.addAction(ActionFactory.createAction(pv, ActionType.OUTPUT, BigPortNumber.valueOf(port)));

                    lastCopyVlan = false;
                    break;
                }
                case "SET_DEST_MAC": {
                    MacAddress mac = MacAddress.valueOf(NodeParser.getString(flowActionNode, "setDestMAC"));

                    // Rewrites the Ethernet destination as a SET_FIELD action; the MAC text must
                    // parse, or MacAddress.valueOf will fail.
                    instruction.addAction(ActionFactory.createAction(pv, ActionType.SET_FIELD, FieldFactory.createBasicField(pv, OxmBasicFieldType.ETH_DST, mac)));

                    lastCopyVlan = false;
                    break;
                }
                case "COPY_PACKET_TO_VLAN": {
                    if (!lastCopyVlan) {
                        // The copy is made by sending the packet to the controller.
                        instruction.addAction(SimpleActionFactory.controllerOutput());
                        lastCopyVlan = true;
                    }
                    break;
                }
                default:
                    break;
            }
        }


        //also apply the instruction
        Instruction immInst = (Instruction) instruction.toImmutable();

        // The APPLY_ACTIONS instruction is added even when no action was collected, so the
        // flow-mod always carries it.
        omfm.addInstruction(immInst);

        // assign an xid to the OfmFlowMod and return it
        MessageFactory.assignXid(omfm);
        // An xid is assigned so that the returned message carries a transaction id before it is
        // sent.
        return omfm;
    }

    /**
     * Builds the same match as getOfmFlowMod. Its action handling differs: CONTROLLER adds a
     * controller output, and the cookie has no 0 default.
     */
    public Flow createFlow(Action action) {

        final ProtocolVersion PV = ProtocolVersion.V_1_3;

        // The priority is unboxed with intValue, so it must not be null.
        Flow flow = new Flow(action.getPriority().intValue());

        // The match is built the same way as in getOfmFlowMod, field for field; a change to one
        // method's match should be made in both.
        if (action.getSourceIpMatch() != null || action.getDestinationIpMatch() != null || action.getTransportProtocol().equals(TransportProtocol.UDP) || action.getTransportProtocol().equals(TransportProtocol.TCP)) {
            flow.addMatchField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
        }

        if (action.getSourceMacMatch() != null) {
            MacAddress src = action.getSourceMacMatch();
            flow.addMatchField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_SRC, src));
        }

        if (action.getDestinationMacMatch() != null) {
            MacAddress dst = action.getDestinationMacMatch();
            flow.addMatchField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_DST, dst));
        }

        if (action.getSourceIpMatch() != null) {
            IpAddress src = action.getSourceIpMatch();
            IpAddress srcMask = action.getSourceIpMatchMask();
            flow.addMatchField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IPV4_SRC, src, srcMask));
        }

        if (action.getDestinationIpMatch() != null) {
            IpAddress dst = action.getDestinationIpMatch();
            IpAddress dstMask = action.getDestinationIpMatchMask();
            flow.addMatchField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IPV4_DST, dst, dstMask));
        }

        if (action.getTransportProtocol().equals(TransportProtocol.UDP)) {
            flow.addMatchField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));

            if (action.getSourcePortMatch() != null) {
                flow.addMatchField(FieldFactory.createBasicField(PV, OxmBasicFieldType.UDP_SRC, PortNumber.valueOf(action.getSourcePortMatch())));
            }
            if (action.getDestinationPortMatch() != null) {
                flow.addMatchField(FieldFactory.createBasicField(PV, OxmBasicFieldType.UDP_DST, PortNumber.valueOf(action.getDestinationPortMatch())));
            }

        } else if (action.getTransportProtocol().equals(TransportProtocol.TCP)) {
            flow.addMatchField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IP_PROTO, IpProtocol.TCP));

            if (action.getSourcePortMatch() != null) {
                flow.addMatchField(FieldFactory.createBasicField(PV, OxmBasicFieldType.TCP_SRC, PortNumber.valueOf(action.getSourcePortMatch())));
            }
            if (action.getDestinationPortMatch() != null) {
                flow.addMatchField(FieldFactory.createBasicField(PV, OxmBasicFieldType.TCP_DST, PortNumber.valueOf(action.getDestinationPortMatch())));
            }
        }

        // handle the VLAN ID field
        if (action.getVlan() != null) {
            flow.addMatchField(FieldFactory.createBasicField(PV, OxmBasicFieldType.VLAN_VID, VlanId.vlan(action.getVlan())));
        }

        // Zero timeouts mean the flow does not expire by timeout.
        flow.setHardTimeout(0);
        flow.setIdleTimeout(0);

        // The cookie is copied as it is, including null.
        flow.setCookie(action.getCookie());

        // The target table comes from the action and is converted with TableId.valueOf.
        flow.setTableId(TableId.valueOf(action.getTableId()));

        boolean lastCopyVlan = false;

        // Collects every apply-action from the loop; they are wrapped into one instruction after
        // the loop ends.
        List<FlowAction> flowActions = new ArrayList<>();

        for (JsonNode jsonNode : action.getFlowActions()) {
            ObjectNode flowActionNode = (ObjectNode) jsonNode;
            String elemType = NodeParser.getString(flowActionNode, "type");
            switch (elemType) {
                case "GOTO_TABLE":
                    // GOTO_TABLE goes straight onto the flow as a separate instruction.
                    TableId tableId = TableId.valueOf(NodeParser.getInteger(flowActionNode, "gotoTable"));

                    flow.addInstruction(FlowInstructionFactory.gotoTable(tableId));
                    break;
                case "CONTROLLER":
                    // CONTROLLER resets lastCopyVlan, so CONTROLLER followed by
                    // COPY_PACKET_TO_VLAN produces two controller outputs.
                    flowActions.add(FlowActionFactory.controllerOutput());

                    lastCopyVlan = false;
                    break;
                case "FORWARD": {
                    Long port = NodeParser.getLong(flowActionNode, "outputPortNumber");

                    // The port number is passed through as a Long.
                    flowActions.add(FlowActionFactory.portOutput(port));

                    lastCopyVlan = false;
                    break;
                }
                case "SET_DEST_MAC": {
                    MacAddress macAddress = MacAddress.valueOf(NodeParser.getString(flowActionNode, "setDestMAC"));

                    lastCopyVlan = false;

                    flowActions.add(FlowActionFactory.setMacDst(macAddress));
                    break;
                }
                case "COPY_PACKET_TO_VLAN": {
                    if (!lastCopyVlan) {
                        // Same collapsing rule as in getOfmFlowMod: only the first entry of a run
                        // of copies adds a controller output.
                        flowActions.add(FlowActionFactory.controllerOutput());
                        lastCopyVlan = true;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // The list order is kept in the array, so actions run in the same order as the JSON
        // entries. An empty list still produces an apply-actions instruction.
        flow.addInstruction(FlowInstructionFactory.applyActions(flowActions.toArray(new FlowAction[flowActions.size()])));

        return flow;
    }
}
