package com.beltalio.spear.businesslogic.packettransmitter;

import com.beltalio.spear.businesslogic.hosts.api.HostsService;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.packettransmitter.impl.PacketTransmitterServiceImpl;
import com.beltalio.spear.businesslogic.routers.impl.RoutersRepositoryImpl;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.topology.model.*;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.instr.ActOutput;
import com.hp.of.lib.msg.*;
import com.hp.util.ip.*;
import com.hp.util.pkt.*;
import org.junit.Test;

import java.util.*;

import static com.beltalio.spear.businesslogic.NetworkRulesTest.*;
import static com.hp.util.ip.IpAddress.ip;
import static org.junit.Assert.*;

/** The packets the transmitter sends (to a recording controller) decode to what its callers asked for. */
public class PacketTransmitterServiceImplTest {

    private static final MacAddress SWITCH = MacAddress.valueOf("00:00:00:00:00:01"), ROUTER = MacAddress.valueOf("00:00:00:00:00:aa"),
            CLIENT = MacAddress.valueOf("00:00:00:00:00:05"), SHADOW = MacAddress.valueOf("00:00:00:00:00:35");
    private final List<Object[]> sent = new ArrayList<>();  // {message, dpid}
    private final PacketTransmitterServiceImpl transmitter = new PacketTransmitterServiceImpl();

    public PacketTransmitterServiceImplTest() throws Exception {
        RoutersRepositoryImpl routers = new RoutersRepositoryImpl(null, null);
        routers.addRouter(new Router(ip("10.0.0.1"), ROUTER, new HashSet<>(), cp(6)));
        Map<MacAddress, Host> hosts = new HashMap<>();
        for (MacAddress mac : Arrays.asList(CLIENT, SHADOW)) {
            hosts.put(mac, new Host(mac));
            hosts.get(mac).setConnectionPoint(cp(mac == CLIENT ? 5 : 8));
        }
        inject(transmitter, "controllerService", fake(ControllerService.class, (m, a) -> m.equals("send") && sent.add(a) ? null : null));
        inject(transmitter, "databaseLogger", fake(DatabaseLogger.class, (m, a) -> null));
        inject(transmitter, "hostsService", fake(HostsService.class, (m, a) -> Optional.ofNullable(hosts.get(a[0]))));
        inject(transmitter, "routersRepository", routers);
        inject(transmitter, "topologyService", fake(TopologyService.class, (m, a) -> new HashSet<>()));
    }

    /** Decodes send number i, after checking it is a packet-out from the controller to port out. */
    private <T extends Protocol> T sent(int i, long out, ProtocolId layer) {
        OfmPacketOut packetOut = (OfmPacketOut) sent.get(i)[0];
        assertEquals(DPID, sent.get(i)[1]);
        assertEquals(Port.CONTROLLER, packetOut.getInPort());
        assertEquals(BigPortNumber.bpn(out), ((ActOutput) packetOut.getActions().get(0)).getPort());
        return Codec.decodeEthernet(packetOut.getData()).get(layer);
    }

    @Test
    public void arpRequestsResponseAndPing() {
        transmitter.sendArp(DPID, BigPortNumber.bpn(4), 0, IpAddress.UNDETERMINED_IPv4, SWITCH, ip("10.0.0.7"));
        transmitter.sendArpBroadcast(DPID, 0, ip("10.0.0.254"), SWITCH, ip("10.0.0.8"));
        transmitter.sendArpResponse(DPID, BigPortNumber.bpn(2), ROUTER, ip("10.0.0.1"), CLIENT, ip("10.0.0.5"));
        // (router MAC, target IP, switch MAC, router test source IP, identifier, sequence), as the connection tester passes them
        transmitter.sendPing(DPID, BigPortNumber.bpn(6), ROUTER, ip("8.8.8.8"), SWITCH, ip("10.0.0.200"), 7, 9);

        assertEquals(MacAddress.BROADCAST, this.<Ethernet>sent(0, 4, ProtocolId.ETHERNET).dstAddr());
        Arp request = sent(0, 4, ProtocolId.ARP);
        assertEquals(SWITCH, request.senderMacAddr());
        assertEquals(ip("10.0.0.7"), request.targetIpAddr());
        assertEquals(ip("10.0.0.8"), this.<Arp>sent(1, Port.ALL.toLong(), ProtocolId.ARP).targetIpAddr());
        assertEquals(CLIENT, this.<Ethernet>sent(2, 2, ProtocolId.ETHERNET).dstAddr());
        Arp reply = sent(2, 2, ProtocolId.ARP);
        assertEquals(Arp.OpCode.REPLY, reply.opCode());
        assertEquals(ip("10.0.0.1"), reply.senderIpAddr());

        assertEquals(SWITCH, this.<Ethernet>sent(3, 6, ProtocolId.ETHERNET).srcAddr());
        assertEquals(ip("10.0.0.200"), this.<Ip>sent(3, 6, ProtocolId.IP).srcAddr());
        assertEquals(ip("8.8.8.8"), this.<Ip>sent(3, 6, ProtocolId.IP).dstAddr());
        Icmp ping = sent(3, 6, ProtocolId.ICMP);
        assertEquals(IcmpTypeCode.ECHO_REQ, ping.typeCode());
        assertEquals(7 * 100 + 9, ping.ident() * 100 + ping.seqNum());
    }

    private static Packet dns(MacAddress srcMac, MacAddress dstMac, String srcIp, int srcPort, String dstIp, int dstPort, int flags) {
        return Codec.decodeEthernet(Codec.encode(new Packet(new Ethernet.Builder().srcAddr(srcMac).dstAddr(dstMac).build(),
                new Ip.Builder().srcAddr(ip(srcIp)).dstAddr(ip(dstIp)).build(),
                new Udp.Builder().srcPort(TcpUdpPort.udpPort(srcPort)).dstPort(TcpUdpPort.udpPort(dstPort)).build(),
                new UnknownProtocol.Builder().bytes(new byte[]{0x12, 0x34, (byte) (flags >> 8), (byte) flags, 0, 0, 0, 0, 0, 0, 0, 0}).build())));
    }

    @Test
    public void packetGoesWhereItsMacLivesAndDnsShadowingRewritesBothWays() {
        Packet query = dns(CLIENT, ROUTER, "10.0.0.5", 5555, "8.8.8.8", 53, 0x0100);
        assertEquals(cp(6), transmitter.sendPacket(ROUTER, query));
        assertEquals(ip("8.8.8.8"), this.<Ip>sent(0, 6, ProtocolId.IP).dstAddr());
        assertNull(transmitter.sendPacket(MacAddress.valueOf("00:00:00:00:00:99"), query));   // unknown, no switch to flood

        // The query goes to the shadow server instead of 8.8.8.8 ...
        assertEquals(cp(8), transmitter.sendDNSPacket(ROUTER, query, ip("10.0.0.53"), SHADOW));
        assertEquals(SHADOW, this.<Ethernet>sent(1, 8, ProtocolId.ETHERNET).dstAddr());
        assertEquals(ip("10.0.0.53"), this.<Ip>sent(1, 8, ProtocolId.IP).dstAddr());
        assertEquals(0x1234, this.<Dns>sent(1, 8, ProtocolId.DNS).txId());
        // ... and its reply reaches the client as if 8.8.8.8 had answered.
        Packet reply = dns(SHADOW, CLIENT, "10.0.0.53", 53, "10.0.0.5", 5555, 0x8180);
        assertEquals(cp(5), transmitter.sendDNSPacket(CLIENT, reply, ip("10.0.0.53"), SHADOW));
        assertEquals(ROUTER, this.<Ethernet>sent(2, 5, ProtocolId.ETHERNET).srcAddr());
        assertEquals(ip("8.8.8.8"), this.<Ip>sent(2, 5, ProtocolId.IP).srcAddr());
        assertEquals(0, transmitter.getCurrentUsageOfTheDnsShadowingSessionsBufferInPercent());
    }
}
