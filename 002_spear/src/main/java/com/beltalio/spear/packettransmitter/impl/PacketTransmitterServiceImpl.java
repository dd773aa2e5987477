package com.beltalio.spear.packettransmitter.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmMutablePacketOut;
import com.hp.of.lib.msg.OfmPacketOut;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Arp;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.Protocol;
import com.hp.util.pkt.ProtocolId;
import com.beltalio.spear.app.api.Logger;
import com.beltalio.spear.packettransmitter.api.PacketTransmitterService;
import com.beltalio.spear.packettransmitter.factory.PacketFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PacketTransmitterServiceImpl implements PacketTransmitterService {
    @Autowired
    private ControllerService controllerService;
    @Autowired
    private Logger logger;

    @Override
    public void sendArp(DataPathId dpid, BigPortNumber port, int vlanId, IpAddress sourceIp, MacAddress sourceMac, IpAddress targetIp) {
        Packet arpPacket = PacketFactory.createARP();
        Ethernet ethLayer = (Ethernet) arpPacket.get(ProtocolId.ETHERNET);
        Arp arpLayer = (Arp) arpPacket.get(ProtocolId.ARP);

        //fill arp builder
        Arp.Builder arpBuilder = new Arp.Builder(arpLayer);
        arpBuilder.senderIpAddr(sourceIp);
        arpBuilder.senderMacAddr(sourceMac);
        // The target MAC is not set, so it keeps the template's zero value.
        arpBuilder.targetIpAddr(targetIp);

        //fill eth builder
        Ethernet.Builder ethernetBuilder = new Ethernet.Builder(ethLayer);
        ethernetBuilder.srcAddr(sourceMac);
        // The destination is broadcast even when a single output port is given.
        ethernetBuilder.dstAddr(MacAddress.BROADCAST);
        // The VLAN id is written into the Ethernet layer.
        ethernetBuilder.vlanId(vlanId);

        //Construct ARP packet from eth and arp layer.
        arpPacket = new Packet(new Protocol[]{ethernetBuilder.build(), arpBuilder.build()});

        //Create packet out message
        OfmMutablePacketOut pktOut = (OfmMutablePacketOut) MessageFactory.create(ProtocolVersion.V_1_3, MessageType.PACKET_OUT);
        // The xid must be assigned while the message is still mutable, before toImmutable.
        MessageFactory.assignXid(pktOut);
        // An in-port of CONTROLLER marks the frame as coming from the controller, not from a
        // switch port.
        pktOut.inPort(Port.CONTROLLER);

        //Fill packet out
        pktOut.data(Codec.encode(arpPacket));
        Action output = ActionFactory.createAction(ProtocolVersion.V_1_3, ActionType.OUTPUT, port);
        // NO_BUFFER makes the switch send the encoded data carried in this message, not a buffered
        // packet.
        pktOut.bufferId(BufferId.NO_BUFFER)
                .addAction(output);

        OfmPacketOut opo = (OfmPacketOut) pktOut.toImmutable();

        // Send failures are only logged. The caller gets no exception or result.
        try {
            controllerService.send(opo, dpid);
        } catch (OpenflowException e) {
            logger.error("Unable to send ARP");
            e.printStackTrace();
        }
    }

    @Override
    public void sendArpBroadcast(DataPathId dpid, int vlanId, IpAddress sourceIp, MacAddress sourceMac, IpAddress targetIp) {
        // In OpenFlow, Port.ALL outputs on every port except the ingress port.
        sendArp(dpid, Port.ALL, vlanId, sourceIp, sourceMac, targetIp);
    }
}
