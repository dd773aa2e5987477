package com.beltalio.spear.businesslogic.packettransmitter.factory;

import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Arp;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Icmp;
import com.hp.util.pkt.IcmpTypeCode;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.IpType;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.Protocol;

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
