// Tests of the controller SDK stand-in: value types and the packet codec.
package com.hp.util.pkt;

import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.SubnetMask;
import com.hp.util.ip.TcpUdpPort;
import org.junit.Test;

import java.nio.ByteBuffer;

import static org.junit.Assert.*;

public class CodecTest {
    private static final MacAddress HOST = MacAddress.valueOf("00:11:22:AA:BB:CC");

    @Test
    public void ipAddressRoundTrip() {
        IpAddress a = IpAddress.valueOf("192.168.1.10");
        assertEquals(a, IpAddress.ip(a.toString()));
        assertEquals(a.hashCode(), IpAddress.valueOf("192.168.1.10").hashCode());
        assertEquals("255.255.255.255", IpAddress.BROADCAST_IPv4.toString());
        assertTrue(IpAddress.BROADCAST_IPv4.isBroadcast() && IpAddress.valueOf("0.0.0.0").isUndetermined());
        assertTrue(IpAddress.valueOf("10.0.0.1").compareTo(IpAddress.valueOf("192.168.0.1")) < 0);
        assertEquals(IpAddress.valueOf("10.1.0.0"),
                SubnetMask.valueOf(IpAddress.valueOf("255.255.0.0")).networkPortion(IpAddress.valueOf("10.1.2.3")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedIpAddressThrows() {
        IpAddress.valueOf("10.0.0.256");
    }

    @Test
    public void macAddressRoundTrip() {
        assertEquals("00:11:22:aa:bb:cc", HOST.toString());
        assertEquals(HOST, MacAddress.mac(HOST.toString()));
        assertEquals(MacAddress.BROADCAST, MacAddress.valueOf("FF:FF:FF:FF:FF:FF"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedMacAddressThrows() {
        MacAddress.valueOf("00:11:22:aa:bb");
    }

    @Test
    public void arpRequestWithVlanRoundTrip() {
        Packet p = new Packet(new Ethernet.Builder().dstAddr(MacAddress.BROADCAST).srcAddr(HOST).type(EthernetType.ARP).vlanId(10).build(),
                new Arp.Builder().opCode(Arp.OpCode.REQ).senderMacAddr(HOST).senderIpAddr(IpAddress.ip("10.0.0.5"))
                        .targetIpAddr(IpAddress.ip("10.0.0.1")).build());
        byte[] frame = Codec.encode(p);
        assertEquals(14 + 4 + 28, frame.length);
        Packet d = Codec.decodeEthernet(frame);
        assertEquals(ProtocolId.ARP, d.innermostId());
        Ethernet e = d.get(ProtocolId.ETHERNET);
        assertEquals(MacAddress.BROADCAST, e.dstAddr());
        assertEquals(HOST, e.srcAddr());
        assertEquals(10, e.vlanId());
        Arp a = d.get(ProtocolId.ARP);
        assertEquals(Arp.OpCode.REQ, a.opCode());
        assertEquals(HOST, a.senderMacAddr());
        assertEquals(IpAddress.ip("10.0.0.5"), a.senderIpAddr());
        assertEquals(IpAddress.ip("10.0.0.1"), a.targetIpAddr());
        assertFalse(d.has(ProtocolId.IP));
        assertArrayEquals(frame, Codec.encode(d));
    }

    @Test
    public void dhcpDiscoverOverUdpRoundTrip() {
        ByteBuffer dhcp = ByteBuffer.allocate(250).put((byte) 1).put((byte) 1).put((byte) 6).put((byte) 0).putInt(0xcafe0001);
        dhcp.position(28);
        dhcp.put(HOST.toByteArray()).position(236);
        dhcp.putInt(0x63825363).put(new byte[]{53, 1, 1, 51, 4, 0, 0, 0x0e, 0x10, (byte) 255});
        byte[] frame = Codec.encode(udpPacket(IpAddress.UNDETERMINED_IPv4, IpAddress.BROADCAST_IPv4, 68, 67, dhcp.array()));
        assertEquals(14 + 20 + 8 + 250, frame.length);
        assertEquals(0x0800, ((frame[12] & 0xff) << 8) | (frame[13] & 0xff));  // type taken from the IP layer
        assertChecksums(frame);

        Packet d = Codec.decodeEthernet(frame);
        assertEquals(ProtocolId.DHCP, d.innermostId());
        assertTrue(d.has(ProtocolId.IP) && d.has(ProtocolId.UDP) && d.has(ProtocolId.DHCP));
        assertEquals(0, ((Ethernet) d.get(ProtocolId.ETHERNET)).vlanId());
        assertEquals(TcpUdpPort.udpPort(67), ((Udp) d.get(ProtocolId.UDP)).dstPort());
        assertEquals(IpAddress.BROADCAST_IPv4, ((Ip) d.get(ProtocolId.IP)).dstAddr());
        Dhcp dh = d.get(ProtocolId.DHCP);
        assertEquals(DhcpOption.MessageType.DISCOVER, dh.msgType());
        assertEquals(HOST, dh.clientHwAddr());
        assertEquals(IpAddress.UNDETERMINED_IPv4, dh.yourAddr());
        assertEquals(3600, (int) dh.options().get(DhcpOption.Code.ADDR_LEASE_TIME).number());
        assertArrayEquals(frame, Codec.encode(d));
    }

    @Test
    public void dnsQueryRoundTrip() {
        ByteBuffer dns = ByteBuffer.allocate(12 + 17 + 4).putShort((short) 0x1234).putShort((short) 0x0100).putShort((short) 1)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
        dns.put((byte) 3).put("www".getBytes()).put((byte) 7).put("example".getBytes()).put((byte) 3).put("com".getBytes())
                .put((byte) 0).putShort((short) 1).putShort((short) 1);
        byte[] frame = Codec.encode(udpPacket(IpAddress.ip("10.0.0.5"), IpAddress.ip("8.8.8.8"), 40000, 53, dns.array()));
        assertChecksums(frame);
        Packet d = Codec.decodeEthernet(frame);
        assertEquals(ProtocolId.DNS, d.innermostId());
        assertEquals(TcpUdpPort.udpPort(53), ((Udp) d.get(ProtocolId.UDP)).dstPort());
        Dns q = d.get(ProtocolId.DNS);
        assertEquals(0x1234, q.txId());
        assertTrue(q.query());
        assertEquals(1, q.queries().length);
        assertTrue(q.queries()[0].toString().contains("www.example.com"));
        assertArrayEquals(frame, Codec.encode(d));
    }

    @Test
    public void icmpEchoReplyRoundTrip() {
        Packet p = new Packet(new Ethernet.Builder().dstAddr(HOST).srcAddr(HOST).build(),
                new Ip.Builder().type(IpType.ICMP).srcAddr(IpAddress.ip("10.0.0.1")).dstAddr(IpAddress.ip("10.0.0.5")).build(),
                new Icmp.Builder().typeCode(IcmpTypeCode.ECHO_REPLY).ident(7).seqNum(3).bytes(new byte[]{1, 2, 3}).build());
        Packet d = Codec.decodeEthernet(Codec.encode(p));
        Icmp icmp = d.get(ProtocolId.ICMP);
        assertEquals(IcmpTypeCode.ECHO_REPLY, icmp.typeCode());
        assertEquals(7, icmp.ident());
        assertEquals(3, icmp.seqNum());
    }

    private static Packet udpPacket(IpAddress src, IpAddress dst, int srcPort, int dstPort, byte[] payload) {
        return new Packet(new Ethernet.Builder().dstAddr(MacAddress.BROADCAST).srcAddr(HOST).build(),
                new Ip.Builder().srcAddr(src).dstAddr(dst).build(),
                new Udp.Builder().srcPort(TcpUdpPort.udpPort(srcPort)).dstPort(TcpUdpPort.udpPort(dstPort)).build(),
                new UnknownProtocol.Builder().bytes(payload).build());
    }

    /** IPv4 header and UDP checksums of an untagged frame verify (the ones' complement sum is 0xffff). */
    private static void assertChecksums(byte[] f) {
        assertEquals(0xffff, sum(f, 14, 20, 0));
        int udpLength = f.length - 34;
        int pseudo = sum(f, 26, 8, 17 + udpLength);
        assertEquals(0xffff, sum(f, 34, udpLength, pseudo));
    }

    private static int sum(byte[] b, int off, int len, int acc) {
        long s = acc;
        for (int i = 0; i < len; i += 2) {
            s += ((b[off + i] & 0xff) << 8) | (i + 1 < len ? b[off + i + 1] & 0xff : 0);
        }
        while (s > 0xffff) {
            s = (s & 0xffff) + (s >>> 16);
        }
        return (int) s;
    }
}
