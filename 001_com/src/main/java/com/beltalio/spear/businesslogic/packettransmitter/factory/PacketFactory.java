package com.beltalio.spear.businesslogic.packettransmitter.factory;

import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.TcpUdpPort;
import com.hp.util.pkt.Arp;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Icmp;
import com.hp.util.pkt.IcmpTypeCode;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.IpType;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.Protocol;
import com.hp.util.pkt.Tcp;
import com.hp.util.pkt.Udp;
import com.hp.util.pkt.UnknownProtocol;

/**
 * Builds template packets with zeroed addresses. Callers copy the layers into builders and
 * overwrite the fields they need.
 */
public class PacketFactory {
    public static Packet createARP() {
        Ethernet.Builder ethBuilder = new Ethernet.Builder();
        Arp.Builder arpBuilder = new Arp.Builder();

        // The ARP template is already addressed to the Ethernet broadcast MAC. The other templates
        // are not.
        ethBuilder.dstAddr(MacAddress.valueOf("ff:ff:ff:ff:ff:ff"));
        ethBuilder.srcAddr(MacAddress.valueOf("00:00:00:00:00:00"));
        // Only the ARP template sets an EtherType. The IP templates leave it to the builder.
        ethBuilder.type(EthernetType.ARP);
        ethBuilder.vlanDei(false);

        Ethernet.SnapId snapId = new Ethernet.SnapId(0, 0);
        ethBuilder.snapId(snapId);

        arpBuilder.senderIpAddr(IpAddress.valueOf("0.0.0.0"));
        arpBuilder.targetIpAddr(IpAddress.valueOf("0.0.0.0"));

        arpBuilder.senderMacAddr(MacAddress.valueOf("00:00:00:00:00:00"));
        arpBuilder.targetMacAddr(MacAddress.valueOf("00:00:00:00:00:00"));

        // REQ makes every ARP built from this template a request. sendArp relies on this and never
        // sets the opcode.
        arpBuilder.opCode(Arp.OpCode.REQ);

        // Layer order is Ethernet then ARP. sendArp finds each layer by ProtocolId and casts it to
        // that type.
        return new Packet(new Protocol[]{ethBuilder.build(), arpBuilder.build()});
    }

    public static Packet createUDP() {
        Ethernet.Builder ethBuilder = new Ethernet.Builder();
        Ip.Builder ipBuilder = new Ip.Builder();
        Udp.Builder udpBuilder = new Udp.Builder();
        UnknownProtocol.Builder unknownBuilder = new UnknownProtocol.Builder();

        ethBuilder.dstAddr(MacAddress.valueOf("00:00:00:00:00:00"));
        ethBuilder.srcAddr(MacAddress.valueOf("00:00:00:00:00:00"));
        ethBuilder.vlanDei(false);

        Ethernet.SnapId snapId = new Ethernet.SnapId(0, 0);
        ethBuilder.snapId(snapId);

        // 255 is the largest value the 8-bit IP TTL field can hold.
        ipBuilder.ttl(255);
        ipBuilder.type(IpType.UDP);

        ipBuilder.srcAddr(IpAddress.valueOf("0.0.0.0"));
        ipBuilder.dstAddr(IpAddress.valueOf("0.0.0.0"));

        // The UDP template uses port 1000 at both ends.
        udpBuilder.srcPort(TcpUdpPort.udpPort(1000));
        udpBuilder.dstPort(TcpUdpPort.udpPort(1000));

        // The trailing UnknownProtocol layer gets no bytes here, so the UDP payload is empty.
        return new Packet(new Protocol[]{ethBuilder.build(), ipBuilder.build(), udpBuilder.build(), unknownBuilder.build()});
    }


    public static Packet createTCP() {
        Ethernet.Builder ethBuilder = new Ethernet.Builder();
        Ip.Builder ipBuilder = new Ip.Builder();
        Tcp.Builder tcpBuilder = new Tcp.Builder();
        UnknownProtocol.Builder unknownBuilder = new UnknownProtocol.Builder();

        ethBuilder.dstAddr(MacAddress.valueOf("00:00:00:00:00:00"));
        ethBuilder.srcAddr(MacAddress.valueOf("00:00:00:00:00:00"));
        ethBuilder.vlanDei(false);

        Ethernet.SnapId snapId = new Ethernet.SnapId(0, 0);
        ethBuilder.snapId(snapId);

        ipBuilder.ttl(255);
        ipBuilder.type(IpType.TCP);

        ipBuilder.srcAddr(IpAddress.valueOf("0.0.0.0"));
        ipBuilder.dstAddr(IpAddress.valueOf("0.0.0.0"));

        tcpBuilder.srcPort(TcpUdpPort.tcpPort(1000));
        tcpBuilder.dstPort(TcpUdpPort.tcpPort(1000));
        tcpBuilder.seqNum(0);
        tcpBuilder.ackNum(0);
        // 0x02 sets only the SYN bit, so this template is a connection-opening segment.
        tcpBuilder.flags(0x02);
        // 65535 is the largest 16-bit TCP window without window scaling.
        tcpBuilder.winSize(65535);
        tcpBuilder.urgentPtr(0);

        String upData = "Data here";
        // getBytes() uses the platform default charset. For this ASCII text that gives 9 bytes.
        unknownBuilder.bytes(upData.getBytes());

        return new Packet(new Protocol[]{ethBuilder.build(), ipBuilder.build(), tcpBuilder.build(), unknownBuilder.build()});
    }


    public static Packet createICMP() {
        Ethernet.Builder ethBuilder = new Ethernet.Builder();
        Ip.Builder ipBuilder = new Ip.Builder();
        Icmp.Builder icmpBuilder = new Icmp.Builder();

        ethBuilder.dstAddr(MacAddress.valueOf("00:00:00:00:00:00"));
        ethBuilder.srcAddr(MacAddress.valueOf("00:00:00:00:00:00"));
        ethBuilder.vlanDei(false);

        Ethernet.SnapId snapId = new Ethernet.SnapId(0, 0);
        ethBuilder.snapId(snapId);

        ipBuilder.ttl(255);
        ipBuilder.type(IpType.ICMP);

        ipBuilder.srcAddr(IpAddress.valueOf("0.0.0.0"));
        ipBuilder.dstAddr(IpAddress.valueOf("0.0.0.0"));

        // An echo request with identifier 1 and sequence 1 carrying a fixed text payload.
        icmpBuilder.typeCode(IcmpTypeCode.ECHO_REQ);
        icmpBuilder.ident(1);
        icmpBuilder.seqNum(1);
        icmpBuilder.bytes("Sample App test packet".getBytes());

        return new Packet(new Protocol[]{ethBuilder.build(), ipBuilder.build(), icmpBuilder.build()});
    }
}
