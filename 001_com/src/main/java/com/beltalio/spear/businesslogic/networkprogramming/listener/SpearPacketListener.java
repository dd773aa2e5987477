/*
 * Reacts to packet-in messages by finding the stored ADD_FLOW action behind each packet and, if
 * that action carries COPY_PACKET_TO_VLAN flow actions, sending the packet out again as a
 * broadcast on each target VLAN. event first resolves the action in one of two ways. When the
 * cookie is -1 it scans the source switch's enabled actions with hasCopyVlanAction and
 * checkPacketMatch; otherwise it looks the action up by the cookie. It then calls copyPacketToVlan
 * once per copy entry, which rewrites the Ethernet header and sends a PACKET_OUT to the same
 * switch through the controller service. No state is kept between packets; each call queries the
 * database afresh.
 */
package com.beltalio.spear.businesslogic.networkprogramming.listener;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.ErrorEvent;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmMutablePacketOut;
import com.hp.of.lib.msg.OfmPacketOut;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.TcpUdpPort;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.Protocol;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.Tcp;
import com.hp.util.pkt.Udp;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.enums.ActionType;
import com.beltalio.spear.domain.entity.enums.TransportProtocol;
import com.beltalio.spear.domain.model.IpAddressGroup;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;
import com.beltalio.spear.utils.json.NodeParser;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sends to their VLAN the copies of packets matched by COPY_PACKET_TO_VLAN flow actions. It is
 * registered with the controller while SpearManager has the application active.
 */
@Component
public class SpearPacketListener implements SequencedPacketListener {

    /**
     * Used here only to report a failed packet-out send.
     */
    @Autowired
    private DatabaseLogger logger;
    @Autowired
    private DatabaseService databaseService;
    @Autowired
    private ControllerService controllerService;

    public void event(MessageContext messageContext) {
        // The cookie chooses between the two lookups below: -1 triggers a match scan of the
        // switch's actions, and any other value is used directly as the stored action's cookie.
        Long packetInCookie = messageContext.getPacketIn().getCookie();
        Packet packet = messageContext.decodedPacket();

        Action action = null;

        // Both lookups share these filters: only enabled ADD_FLOW actions, highest priority first,
        // so the first hit in either branch is the highest-priority candidate.
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        dqd.addFilter("enabled", FilterOperator.EQ, true);
        dqd.addFilter("type", FilterOperator.EQ, ActionType.ADD_FLOW);
        dqd.addOrder("priority desc");


        // If a packet_in event doesn't have a cookie, search the enabled actions of the source switch and pick
        // the first one with a VLAN copy action whose criteria match the packet
        if (packetInCookie == -1L) {
            // Restricts the scan to actions bound to the switch that sent the packet, found by its
            // datapath id.
            dqd.addFilter("switchEntity", FilterOperator.EQ, databaseService.findSwitchByDpid(messageContext.srcEvent().dpid()));
            List<Action> actions = databaseService.search(Action.class, dqd);

            // Because the list is ordered by descending priority, breaking on the first match
            // picks the highest-priority action; for example, of two matching actions with
            // priorities 200 and 100, the one with 200 wins.
            for (Action a : actions) {
                if (hasCopyVlanAction(a)) {
                    Boolean check = checkPacketMatch(a, packet);
                    if (check) {
                        action = a;
                        break;
                    }
                }
            }

        // Packet-in has a cookie, so search for the action having that cookie
        } else {
            dqd.addFilter("cookie", FilterOperator.EQ, packetInCookie);
            List<Action> actions = databaseService.search(Action.class, dqd);
            // The cookie match is not pre-checked for copy entries; if the action has no
            // COPY_PACKET_TO_VLAN entry, the loop below simply sends nothing.
            if (actions.size() > 0) {
                action = actions.get(0);
            }
        }

        if (action != null) {
            Packet pkt = messageContext.decodedPacket();
            DataPathId dpid = messageContext.srcEvent().dpid();
            // One copy is sent per COPY_PACKET_TO_VLAN entry, so an action listing VLANs 10 and 20
            // sends two packet-outs; other flow action types are skipped here.
            for (JsonNode jsonNode : action.getFlowActions()) {
                ObjectNode flowActionNode = (ObjectNode) jsonNode;
                if (NodeParser.getString(flowActionNode, "type").equals("COPY_PACKET_TO_VLAN")) {
                    copyPacketToVlan(dpid, pkt, NodeParser.getInteger(flowActionNode, "newVlan"));
                }
            }
        }
    }

    /**
     * Controller error events are not acted on by this listener.
     */
    public void errorEvent(ErrorEvent errorEvent) {

    }

    /**
     * Returns true as soon as any flow action's type field equals COPY_PACKET_TO_VLAN, and false
     * for an action with no flow actions. Each entry is cast to ObjectNode, so entries must be
     * JSON objects.
     */
    private boolean hasCopyVlanAction(Action action) {
        for (JsonNode jsonNode : action.getFlowActions()) {
            ObjectNode flowActionNode = (ObjectNode) jsonNode;
            if (NodeParser.getString(flowActionNode, "type").equals("COPY_PACKET_TO_VLAN"))
                return true;
        }
        return false;
    }

    /**
     * Returns true only if the packet matches every match field of the action that is not null.
     * Only IP addresses, transport protocol and ports take part in this check. The MAC and VLAN
     * values of the action are not compared.
     */
    private Boolean checkPacketMatch(Action action, Packet packet) {
        TransportProtocol transportProtocol = action.getTransportProtocol();
        // When the action sets no IP match and its protocol is neither UDP nor TCP, this whole
        // block is skipped and the packet counts as a match, so such an action matches every
        // packet.
        if ((action.getSourceIpMatch() != null) || (action.getDestinationIpMatch() != null) || transportProtocol.equals(TransportProtocol.UDP) ||
                transportProtocol.equals(TransportProtocol.TCP)) {

            // Any IP or port criterion needs an IP layer, so a packet without one fails here.
            if (!packet.has(ProtocolId.IP))
                return false;

            Ip packetIp = packet.get(ProtocolId.IP);

            if (action.getSourceIpMatch() != null) {
                // The packet's address must fall inside the group formed by the stored address and
                // its mask.
                if (!new IpAddressGroup(action.getSourceIpMatch(), action.getSourceIpMatchMask()).contains(packetIp.srcAddr()))
                    return false;
            }

            if (action.getDestinationIpMatch() != null) {
                if (!new IpAddressGroup(action.getDestinationIpMatch(), action.getDestinationIpMatchMask()).contains(packetIp.dstAddr()))
                    return false;
            }

            // Ports are compared only within the chosen protocol. For example, a TCP action with
            // destination port 80 rejects a UDP packet at the has check, and rejects a TCP packet
            // to port 443 at the port comparison.
            if (transportProtocol.equals(TransportProtocol.UDP)) {
                if (!packet.has(ProtocolId.UDP))
                    return false;

                Udp packetUdp = packet.get(ProtocolId.UDP);

                if (action.getSourcePortMatch() != null)
                    if (!packetUdp.srcPort().equals(TcpUdpPort.udpPort(action.getSourcePortMatch())))
                        return false;

                if (action.getDestinationPortMatch() != null)
                    if (!packetUdp.dstPort().equals(TcpUdpPort.udpPort(action.getDestinationPortMatch())))
                        return false;
            }

            else if (transportProtocol.equals(TransportProtocol.TCP)) {
                if (!packet.has(ProtocolId.TCP))
                    return false;

                Tcp packetTcp = packet.get(ProtocolId.TCP);

                if (action.getSourcePortMatch() != null)
                    if (!packetTcp.srcPort().equals(TcpUdpPort.tcpPort(action.getSourcePortMatch())))
                        return false;

                if (action.getDestinationPortMatch() != null)
                    if (!packetTcp.dstPort().equals(TcpUdpPort.tcpPort(action.getDestinationPortMatch())))
                        return false;
            }
        }

        return true;
    }

    private void copyPacketToVlan(DataPathId dpid, Packet pkt, int vlan) {
        // Packets without a decoded Ethernet layer are dropped without sending anything.
        if (pkt.has(ProtocolId.ETHERNET)) {
            Ethernet ethernet = pkt.get(ProtocolId.ETHERNET);
            Ethernet.Builder builder = new Ethernet.Builder(ethernet);
            // The copy keeps the original Ethernet fields except the destination, which becomes
            // broadcast, and the VLAN id, which is set to the target VLAN.
            builder.dstAddr(MacAddress.BROADCAST);
            builder.vlanId(vlan);
            Ethernet changedEthernet = builder.build();
            List<Protocol> protocols = new ArrayList<>();
            protocols.add(changedEthernet);
            // The rebuilt Ethernet header goes first, followed by the other decoded layers in the
            // order protocolIds returns them, so the upper layers are reused unchanged.
            for (ProtocolId protocolId : pkt.protocolIds()) {
                if (!protocolId.equals(ProtocolId.ETHERNET)) {
                    protocols.add(pkt.get(protocolId));
                }
            }
            Packet finalPacket = new Packet(protocols);
            // Built as an OpenFlow 1.3 message with a fresh transaction id; CONTROLLER as the
            // in-port marks the packet as coming from the controller itself.
            OfmMutablePacketOut pktOut = (OfmMutablePacketOut) MessageFactory.create(ProtocolVersion.V_1_3, MessageType.PACKET_OUT);
            MessageFactory.assignXid(pktOut);
            pktOut.inPort(Port.CONTROLLER);
            pktOut.data(Codec.encode(finalPacket));
            com.hp.of.lib.instr.Action output = ActionFactory.createAction(ProtocolVersion.V_1_3,
                    com.hp.of.lib.instr.ActionType.OUTPUT, Port.ALL);
            // NO_BUFFER tells the switch to take the packet from the data field rather than from a
            // switch buffer, and OUTPUT to ALL sends it out of every physical port.
            pktOut.bufferId(BufferId.NO_BUFFER).addAction(output);
            OfmPacketOut opo = (OfmPacketOut) pktOut.toImmutable();

            try {
                // A send failure is logged and otherwise swallowed, so one failed copy does not
                // stop the remaining copies in event.
                controllerService.send(opo, dpid);
            } catch (OpenflowException e) {
                logger.error("Unable to send copied packet: " + e.getMessage());
            }
        }
    }
}
