package com.beltalio.spear.businesslogic.packettransmitter.impl;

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
import com.hp.util.ip.TcpUdpPort;
import com.hp.util.pkt.Arp;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Dns;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Icmp;
import com.hp.util.pkt.IcmpTypeCode;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.Protocol;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.Tcp;
import com.hp.util.pkt.Udp;
import com.beltalio.spear.businesslogic.hosts.api.HostsService;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.packettransmitter.api.PacketTransmitterService;
import com.beltalio.spear.businesslogic.packettransmitter.factory.PacketFactory;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.model.PortStatus;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PacketTransmitterServiceImpl implements PacketTransmitterService {
    @Autowired
    private ControllerService controllerService;
    @Autowired
    private DatabaseLogger logger;
    @Autowired
    private HostsService hostsService;
    @Autowired
    private RoutersRepository routersRepository;
    @Autowired
    private TopologyService topologyService;

    /**
     * DNS shadowing sessions: (client IP, client port, transaction id) -> the server the client
     * asked. Insertion order is age order, so expired sessions are at the head.
     */
    private final LinkedHashMap<List<Object>, DnsShadowingSession> dnsShadowingSessions = new LinkedHashMap<>();

    @Override
    public void sendArp(DataPathId dpid, BigPortNumber port, int vlanId, IpAddress sourceIp, MacAddress sourceMac, IpAddress targetIp) {
        Packet arpPacket = PacketFactory.createARP();
        Ethernet ethLayer = arpPacket.get(ProtocolId.ETHERNET);
        Arp arpLayer = arpPacket.get(ProtocolId.ARP);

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

    @Override
    public void sendArpResponse(DataPathId dpid, BigPortNumber port, MacAddress publicIpMac, IpAddress publicIp, MacAddress sourceMac, IpAddress sourceIp) {
        // A reply "publicIp is at publicIpMac", addressed to the asking host sourceMac/sourceIp.
        Packet arpPacket = PacketFactory.createARP();
        Arp.Builder arpBuilder = new Arp.Builder(arpPacket.get(ProtocolId.ARP));
        arpBuilder.opCode(Arp.OpCode.REPLY);
        arpBuilder.senderIpAddr(publicIp);
        arpBuilder.senderMacAddr(publicIpMac);
        arpBuilder.targetIpAddr(sourceIp);
        arpBuilder.targetMacAddr(sourceMac);

        Ethernet.Builder ethernetBuilder = new Ethernet.Builder(arpPacket.get(ProtocolId.ETHERNET));
        ethernetBuilder.srcAddr(publicIpMac);
        ethernetBuilder.dstAddr(sourceMac);

        sendPacket(dpid, port, new Packet(new Protocol[]{ethernetBuilder.build(), arpBuilder.build()}));
    }

    @Override
    public void sendPing(DataPathId dpid, BigPortNumber port, MacAddress destinationMac, IpAddress destinationIp,
                         MacAddress sourceMac, IpAddress sourceIp, int icmpId, int icmpSequence) {
        Packet icmpPacket = PacketFactory.createICMP();

        Ethernet.Builder ethernetBuilder = new Ethernet.Builder(icmpPacket.get(ProtocolId.ETHERNET));
        ethernetBuilder.srcAddr(sourceMac);
        ethernetBuilder.dstAddr(destinationMac);

        Ip.Builder ipBuilder = new Ip.Builder(icmpPacket.get(ProtocolId.IP));
        ipBuilder.srcAddr(sourceIp);
        ipBuilder.dstAddr(destinationIp);

        Icmp.Builder icmpBuilder = new Icmp.Builder();
        icmpBuilder.typeCode(IcmpTypeCode.ECHO_REQ);
        icmpBuilder.ident(icmpId);
        icmpBuilder.seqNum(icmpSequence);
        icmpBuilder.bytes("Sample App test packet".getBytes());

        sendPacket(dpid, port, new Packet(new Protocol[]{ethernetBuilder.build(), ipBuilder.build(), icmpBuilder.build()}));
    }

    /**
     * The packet-out of sendArp, for any packet.
     */
    @Override
    public void sendPacket(final DataPathId dpid, final BigPortNumber port, final Packet packet) {
        OfmMutablePacketOut pktOut = (OfmMutablePacketOut) MessageFactory.create(ProtocolVersion.V_1_3, MessageType.PACKET_OUT);
        MessageFactory.assignXid(pktOut);
        pktOut.inPort(Port.CONTROLLER);
        pktOut.data(Codec.encode(packet));
        Action output = ActionFactory.createAction(ProtocolVersion.V_1_3, ActionType.OUTPUT, port);
        pktOut.bufferId(BufferId.NO_BUFFER)
                .addAction(output);

        OfmPacketOut opo = (OfmPacketOut) pktOut.toImmutable();

        try {
            controllerService.send(opo, dpid);
        } catch (OpenflowException e) {
            logger.error("Unable to send packet");
            e.printStackTrace();
        }
    }

    /**
     * Sends the packet out of the connection point of the host or router that owns the MAC
     * address. A broadcast or unknown address is flooded to every forwarding port without an
     * inter-switch link, on every switch, and null is returned.
     */
    @Override
    public ConnectionPoint sendPacket(MacAddress destinationMac, Packet packet) {
        ConnectionPoint connectionPoint = null;
        if (!MacAddress.BROADCAST.equals(destinationMac)) {
            Optional<Host> host = hostsService.getHostByMacAdddress(destinationMac);
            if (host.isPresent() && host.get().getConnectionPoint().isPresent()) {
                connectionPoint = host.get().getConnectionPoint().get();
            } else {
                Router router = routersRepository.getRouterByMacAddress(destinationMac);
                if (router != null) {
                    connectionPoint = router.getActiveConnectionPoint();
                }
            }
        }

        if (connectionPoint != null) {
            sendPacket(connectionPoint.getDpid(), connectionPoint.getPort(), packet);
        } else {
            for (Switch s : topologyService.getSwitches()) {
                for (PortStatus portStatus : s.getForwardingPorts()) {
                    if (!topologyService.hasConnectionPoint(new ConnectionPoint(s.getDataPathId(), portStatus.getNumber()))) {
                        sendPacket(s.getDataPathId(), portStatus.getNumber(), packet);
                    }
                }
            }
        }
        return connectionPoint;
    }

    /**
     * DNS shadowing. A query is redirected to the shadow server (its IP, and its MAC when one is
     * set) and remembered for the buffer duration; the shadow server's reply is given back the
     * address of the server the client asked. Other packets are sent unchanged.
     */
    @Override
    public ConnectionPoint sendDNSPacket(MacAddress destinationMac, Packet packet, IpAddress shadowIp, MacAddress shadowMac) {
        Ethernet ethernet = packet.get(ProtocolId.ETHERNET);
        Ip ip = packet.get(ProtocolId.IP);
        Dns dns = packet.get(ProtocolId.DNS);
        Udp udp = packet.get(ProtocolId.UDP);
        Tcp tcp = packet.get(ProtocolId.TCP);
        if (ethernet == null || ip == null || dns == null || (udp == null && tcp == null)) {
            return sendPacket(destinationMac, packet);
        }
        TcpUdpPort srcPort = udp != null ? udp.srcPort() : tcp.srcPort();
        TcpUdpPort dstPort = udp != null ? udp.dstPort() : tcp.dstPort();

        Ethernet.Builder ethernetBuilder = new Ethernet.Builder(ethernet);
        Ip.Builder ipBuilder = new Ip.Builder(ip);
        MacAddress newDestinationMac = destinationMac;

        synchronized (dnsShadowingSessions) {
            removeExpiredDnsShadowingSessions();
            if (dns.query()) {
                if (shadowIp == null || shadowIp.isUndetermined()) {
                    return sendPacket(destinationMac, packet);
                }
                if (dnsShadowingSessions.size() < SpearConfig.getDnsShadowingBufferSize()) {
                    dnsShadowingSessions.put(Arrays.asList(ip.srcAddr(), srcPort, dns.txId()),
                            new DnsShadowingSession(ip.dstAddr(), ethernet.dstAddr()));
                }
                ipBuilder.dstAddr(shadowIp);
                if (shadowMac != null) {
                    ethernetBuilder.dstAddr(shadowMac);
                    newDestinationMac = shadowMac;
                }
            } else {
                DnsShadowingSession session = dnsShadowingSessions.remove(Arrays.asList(ip.dstAddr(), dstPort, dns.txId()));
                if (session == null) {
                    return sendPacket(destinationMac, packet);
                }
                ipBuilder.srcAddr(session.serverIp);
                ethernetBuilder.srcAddr(session.serverMac);
            }
        }

        List<Protocol> layers = new ArrayList<>();
        layers.add(ethernetBuilder.build());
        layers.add(ipBuilder.build());
        layers.add(udp != null ? udp : tcp);
        layers.add(dns);
        return sendPacket(newDestinationMac, new Packet(layers));
    }

    @Override
    public int getCurrentUsageOfTheDnsShadowingSessionsBufferInPercent() {
        synchronized (dnsShadowingSessions) {
            removeExpiredDnsShadowingSessions();
            return dnsShadowingSessions.size() * 100 / SpearConfig.getDnsShadowingBufferSize();
        }
    }

    private void removeExpiredDnsShadowingSessions() {
        long oldest = System.currentTimeMillis() - SpearConfig.getDnsShadowingBufferDuration() * 1000L;
        Iterator<Map.Entry<List<Object>, DnsShadowingSession>> iterator = dnsShadowingSessions.entrySet().iterator();
        while (iterator.hasNext() && iterator.next().getValue().created < oldest) {
            iterator.remove();
        }
    }

    private static class DnsShadowingSession {
        private final IpAddress serverIp;
        private final MacAddress serverMac;
        private final long created = System.currentTimeMillis();

        DnsShadowingSession(IpAddress serverIp, MacAddress serverMac) {
            this.serverIp = serverIp;
            this.serverMac = serverMac;
        }
    }
}
