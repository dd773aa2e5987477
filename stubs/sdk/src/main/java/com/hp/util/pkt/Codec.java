// Stand-in of the controller SDK type Codec (Ethernet frame <-> Packet), written from the program's calls.
package com.hp.util.pkt;

import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.TcpUdpPort;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class Codec {
    private static final int VLAN_TPID = 0x8100;
    private static final long DHCP_MAGIC = 0x63825363L;

    private Codec() {
    }

    // ---- encoding -------------------------------------------------------------------------

    /** The Ethernet frame of the packet; fills in lengths, checksums and unset type fields. */
    public static byte[] encode(Packet packet) {
        return encode(packet.layers(), 0, null);
    }

    private static byte[] encode(List<Protocol> layers, int i, Ip ip) {
        if (i >= layers.size()) {
            return new byte[0];
        }
        Protocol p = layers.get(i);
        ProtocolId next = i + 1 < layers.size() ? layers.get(i + 1).id() : null;
        byte[] payload = encode(layers, i + 1, p instanceof Ip ? (Ip) p : ip);
        switch (p.id()) {
            case ETHERNET: return encodeEthernet((Ethernet) p, next, payload);
            case ARP: return cat(encodeArp((Arp) p), payload);
            case IP: return encodeIp((Ip) p, next, payload);
            case UDP: return encodeUdp((Udp) p, ip, payload);
            case TCP: return encodeTcp((Tcp) p, ip, payload);
            case ICMP: return encodeIcmp((Icmp) p, payload);
            case DHCP: return cat(((Dhcp) p).bytes, payload);
            case DNS: return cat(((Dns) p).bytes, payload);
            default: return cat(((UnknownProtocol) p).bytes, payload);
        }
    }

    private static byte[] encodeEthernet(Ethernet e, ProtocolId next, byte[] payload) {
        int type;
        if (e.type != null) {
            type = e.type.getNumber();
        } else if (next == ProtocolId.ARP) {
            type = EthernetType.ARP.getNumber();
        } else if (next == ProtocolId.IP) {
            type = EthernetType.IPv4.getNumber();
        } else {
            throw new IllegalStateException("Ethernet type not set and not given by the next layer " + next);
        }
        boolean tagged = e.vlanId != Ethernet.NO_VLAN;
        ByteBuffer bb = ByteBuffer.allocate(14 + (tagged ? 4 : 0) + (e.hasSnap() ? 8 : 0) + payload.length);
        bb.put(e.dstAddr.toByteArray()).put(e.srcAddr.toByteArray());
        if (tagged) {
            bb.putShort((short) VLAN_TPID).putShort((short) ((e.vlanPriority << 13) | (e.vlanDei ? 0x1000 : 0) | e.vlanId));
        }
        if (e.hasSnap()) {
            bb.putShort((short) (payload.length + 8)).put((byte) 0xaa).put((byte) 0xaa).put((byte) 3)
                    .put((byte) (e.snapId.oui >> 16)).putShort((short) e.snapId.oui).putShort((short) e.snapId.pid);
        } else {
            bb.putShort((short) type);
        }
        return bb.put(payload).array();
    }

    private static byte[] encodeArp(Arp a) {
        return ByteBuffer.allocate(28).putShort((short) 1).putShort((short) EthernetType.IPv4.getNumber())
                .put((byte) 6).put((byte) 4).putShort((short) a.opCode.code)
                .put(a.senderMacAddr.toByteArray()).put(a.senderIpAddr.toByteArray())
                .put(a.targetMacAddr.toByteArray()).put(a.targetIpAddr.toByteArray()).array();
    }

    private static byte[] encodeIp(Ip ip, ProtocolId next, byte[] payload) {
        int protocol = ip.protocol;
        if (protocol < 0) {
            if (next == ProtocolId.UDP) {
                protocol = IpType.UDP.number();
            } else if (next == ProtocolId.TCP) {
                protocol = IpType.TCP.number();
            } else if (next == ProtocolId.ICMP) {
                protocol = IpType.ICMP.number();
            } else {
                throw new IllegalStateException("IP type not set and not given by the next layer " + next);
            }
        }
        int headerLength = 20 + ip.options.length;
        ByteBuffer bb = ByteBuffer.allocate(headerLength + payload.length);
        bb.put((byte) (0x40 | headerLength / 4)).put((byte) ip.tos).putShort((short) (headerLength + payload.length))
                .putShort((short) ip.ident).putShort((short) ip.flagsFragOffset).put((byte) ip.ttl).put((byte) protocol)
                .putShort((short) 0).put(ip.srcAddr.toByteArray()).put(ip.dstAddr.toByteArray()).put(ip.options);
        bb.putShort(10, (short) checksum(bb.array(), 0, headerLength, 0));
        return bb.put(payload).array();
    }

    private static byte[] encodeUdp(Udp u, Ip ip, byte[] payload) {
        ByteBuffer bb = ByteBuffer.allocate(8 + payload.length);
        bb.putShort((short) u.srcPort.toInt()).putShort((short) u.dstPort.toInt()).putShort((short) (8 + payload.length))
                .putShort((short) 0).put(payload);
        if (ip != null) {
            int sum = checksum(bb.array(), 0, bb.capacity(), pseudoHeaderSum(ip, IpType.UDP.number(), bb.capacity()));
            bb.putShort(6, (short) (sum == 0 ? 0xffff : sum));
        }
        return bb.array();
    }

    private static byte[] encodeTcp(Tcp t, Ip ip, byte[] payload) {
        int headerLength = 20 + t.options.length;
        ByteBuffer bb = ByteBuffer.allocate(headerLength + payload.length);
        bb.putShort((short) t.srcPort.toInt()).putShort((short) t.dstPort.toInt()).putInt((int) t.seqNum).putInt((int) t.ackNum)
                .putShort((short) ((headerLength / 4) << 12 | (t.flags & 0x1ff))).putShort((short) t.winSize)
                .putShort((short) 0).putShort((short) t.urgentPtr).put(t.options).put(payload);
        if (ip != null) {
            bb.putShort(16, (short) checksum(bb.array(), 0, bb.capacity(), pseudoHeaderSum(ip, IpType.TCP.number(), bb.capacity())));
        }
        return bb.array();
    }

    private static byte[] encodeIcmp(Icmp c, byte[] payload) {
        ByteBuffer bb = ByteBuffer.allocate(8 + c.bytes.length + payload.length);
        bb.put((byte) c.type).put((byte) c.code).putShort((short) 0).putShort((short) c.ident).putShort((short) c.seqNum)
                .put(c.bytes).put(payload);
        bb.putShort(2, (short) checksum(bb.array(), 0, bb.capacity(), 0));
        return bb.array();
    }

    private static int pseudoHeaderSum(Ip ip, int protocol, int length) {
        byte[] ph = ByteBuffer.allocate(12).put(ip.srcAddr.toByteArray()).put(ip.dstAddr.toByteArray())
                .put((byte) 0).put((byte) protocol).putShort((short) length).array();
        return sum(ph, 0, 12, 0);
    }

    /** Ones' complement of the ones' complement sum (RFC 1071), starting from the partial sum acc. */
    private static int checksum(byte[] b, int off, int len, int acc) {
        int s = sum(b, off, len, acc);
        while ((s >>> 16) != 0) {
            s = (s & 0xffff) + (s >>> 16);
        }
        return ~s & 0xffff;
    }

    private static int sum(byte[] b, int off, int len, int acc) {
        long s = acc;
        for (int i = 0; i < len; i += 2) {
            s += (u8(b, off + i) << 8) | (i + 1 < len ? u8(b, off + i + 1) : 0);
        }
        while ((s >>> 16) != 0) {
            s = (s & 0xffff) + (s >>> 16);
        }
        return (int) s;
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---- decoding -------------------------------------------------------------------------

    /** Decodes an Ethernet frame; a payload that no decoder here knows (or that is malformed) becomes UnknownProtocol. */
    public static Packet decodeEthernet(byte[] frame) {
        if (frame.length < 14) {
            throw new IllegalArgumentException("Ethernet frame too short: " + frame.length + " bytes");
        }
        Ethernet.Builder eb = new Ethernet.Builder().dstAddr(mac(frame, 0)).srcAddr(mac(frame, 6));
        int off = 12;
        int type = u16(frame, off);
        if (type == VLAN_TPID && frame.length >= 18) {
            int tci = u16(frame, 14);
            eb.vlanPriority(tci >>> 13).vlanDei((tci & 0x1000) != 0).vlanId(tci & 0xfff);
            off += 4;
            type = u16(frame, off);
        }
        off += 2;
        if (type <= 1500 && frame.length >= off + 8 && u8(frame, off) == 0xaa && u8(frame, off + 1) == 0xaa && u8(frame, off + 2) == 3) {
            int oui = (u8(frame, off + 3) << 16) | u16(frame, off + 4);
            type = u16(frame, off + 6);
            eb.snapId(new Ethernet.SnapId(oui, type));
            off += 8;
        }
        List<Protocol> layers = new ArrayList<>();
        layers.add(eb.type(EthernetType.valueOf(type)).build());
        int end = frame.length;
        if (type == EthernetType.ARP.getNumber() && end - off >= 28 && u16(frame, off) == 1
                && u16(frame, off + 2) == EthernetType.IPv4.getNumber() && u8(frame, off + 4) == 6 && u8(frame, off + 5) == 4
                && Arp.OpCode.of(u16(frame, off + 6)) != null) {
            layers.add(new Arp.Builder().opCode(Arp.OpCode.of(u16(frame, off + 6)))
                    .senderMacAddr(mac(frame, off + 8)).senderIpAddr(ip(frame, off + 14))
                    .targetMacAddr(mac(frame, off + 18)).targetIpAddr(ip(frame, off + 24)).build());
        } else if (type == EthernetType.IPv4.getNumber() && end - off >= 20 && (u8(frame, off) >> 4) == 4
                && (u8(frame, off) & 0xf) >= 5 && off + (u8(frame, off) & 0xf) * 4 <= end) {
            decodeIp(frame, off, end, layers);
        } else {
            unknown(frame, off, end, layers);
        }
        return new Packet(layers);
    }

    private static void decodeIp(byte[] b, int off, int end, List<Protocol> layers) {
        int headerLength = (u8(b, off) & 0xf) * 4;
        int total = u16(b, off + 2);
        if (total >= headerLength && off + total <= end) {
            end = off + total;  // drops Ethernet padding
        }
        Ip ip = new Ip.Builder().tos(u8(b, off + 1)).ident(u16(b, off + 4)).flagsFragOffset(u16(b, off + 6))
                .ttl(u8(b, off + 8)).protocol(u8(b, off + 9)).srcAddr(ip(b, off + 12)).dstAddr(ip(b, off + 16))
                .options(Arrays.copyOfRange(b, off + 20, off + headerLength)).build();
        layers.add(ip);
        off += headerLength;
        int length = end - off;
        if ((ip.flagsFragOffset & 0x1fff) != 0) {
            unknown(b, off, end, layers);   // not the first fragment: no transport header
        } else if (ip.protocol == IpType.UDP.number() && length >= 8) {
            int udpLength = u16(b, off + 4);
            if (udpLength >= 8 && udpLength <= length) {
                end = off + udpLength;
            }
            TcpUdpPort src = TcpUdpPort.udpPort(u16(b, off));
            TcpUdpPort dst = TcpUdpPort.udpPort(u16(b, off + 2));
            layers.add(new Udp.Builder().srcPort(src).dstPort(dst).build());
            decodeApplication(b, off + 8, end, src.toInt(), dst.toInt(), false, layers);
        } else if (ip.protocol == IpType.TCP.number() && length >= 20 && (u8(b, off + 12) >> 4) >= 5
                && (u8(b, off + 12) >> 4) * 4 <= length) {
            int headerLen = (u8(b, off + 12) >> 4) * 4;
            Tcp tcp = new Tcp.Builder().srcPort(TcpUdpPort.tcpPort(u16(b, off))).dstPort(TcpUdpPort.tcpPort(u16(b, off + 2)))
                    .seqNum(u32(b, off + 4)).ackNum(u32(b, off + 8)).flags(u16(b, off + 12) & 0x1ff)
                    .winSize(u16(b, off + 14)).urgentPtr(u16(b, off + 18))
                    .options(Arrays.copyOfRange(b, off + 20, off + headerLen)).build();
            layers.add(tcp);
            decodeApplication(b, off + headerLen, end, tcp.srcPort.toInt(), tcp.dstPort.toInt(), true, layers);
        } else if (ip.protocol == IpType.ICMP.number() && length >= 8) {
            layers.add(new Icmp.Builder().typeCode(u8(b, off), u8(b, off + 1)).ident(u16(b, off + 4)).seqNum(u16(b, off + 6))
                    .bytes(Arrays.copyOfRange(b, off + 8, end)).build());
        } else {
            unknown(b, off, end, layers);
        }
    }

    private static void decodeApplication(byte[] b, int off, int end, int src, int dst, boolean tcp, List<Protocol> layers) {
        Protocol p = null;
        try {
            if (!tcp && (src == 67 || src == 68) && (dst == 67 || dst == 68)) {
                p = decodeDhcp(Arrays.copyOfRange(b, off, end));
            } else if ((src == 53 || dst == 53) && end > off) {
                p = decodeDns(Arrays.copyOfRange(b, off, end), tcp ? 2 : 0);
            }
        } catch (RuntimeException malformed) {
            p = null;
        }
        if (p != null) {
            layers.add(p);
        } else {
            unknown(b, off, end, layers);
        }
    }

    private static Dhcp decodeDhcp(byte[] b) {
        if (b.length < 240 || u32(b, 236) != DHCP_MAGIC) {
            throw new IllegalArgumentException("not a DHCP message");
        }
        Map<DhcpOption.Code, DhcpOption> options = new EnumMap<>(DhcpOption.Code.class);
        DhcpOption.MessageType msgType = null;
        int i = 240;
        while (i < b.length && u8(b, i) != 255) {
            int code = u8(b, i);
            if (code == 0) {
                i++;
                continue;
            }
            int len = u8(b, i + 1);
            if (i + 2 + len > b.length) {
                throw new IllegalArgumentException("DHCP option overruns the message");
            }
            byte[] value = Arrays.copyOfRange(b, i + 2, i + 2 + len);
            DhcpOption.Code c = DhcpOption.Code.of(code);
            if (c != null) {
                options.put(c, new DhcpOption(c, value));
            }
            if (c == DhcpOption.Code.MSG_TYPE && len == 1) {
                msgType = DhcpOption.MessageType.of(value[0]);
            }
            i += 2 + len;
        }
        return new Dhcp(b, u32(b, 4), ip(b, 12), ip(b, 16), mac(b, 28), Collections.unmodifiableMap(options), msgType);
    }

    private static Dns decodeDns(byte[] b, int base) {
        int questions = u16(b, base + 4);
        int[] pos = {base + 12};
        Dns.Record[] queries = new Dns.Record[questions];
        for (int q = 0; q < questions; q++) {
            String name = readName(b, base, pos);
            queries[q] = new Dns.Record(name, u16(b, pos[0]));
            pos[0] += 4;    // type and class
        }
        return new Dns(b, u16(b, base), u16(b, base + 2), queries);
    }

    /** Reads a domain name at pos[0] (following compression pointers) and moves pos[0] past it. */
    private static String readName(byte[] b, int base, int[] pos) {
        StringBuilder sb = new StringBuilder();
        int p = pos[0];
        boolean jumped = false;
        for (int hops = 0; ; ) {
            int len = u8(b, p);
            if (len == 0) {
                p++;
                break;
            }
            if ((len & 0xc0) == 0xc0) {
                if (!jumped) {
                    pos[0] = p + 2;
                }
                jumped = true;
                if (++hops > 32) {
                    throw new IllegalArgumentException("DNS name pointer loop");
                }
                p = base + (((len & 0x3f) << 8) | u8(b, p + 1));
                continue;
            }
            if (p + 1 + len > b.length) {
                throw new IllegalArgumentException("DNS label overruns the message");
            }
            sb.append(sb.length() > 0 ? "." : "").append(new String(b, p + 1, len, StandardCharsets.ISO_8859_1));
            p += 1 + len;
        }
        if (!jumped) {
            pos[0] = p;
        }
        return sb.toString();
    }

    private static void unknown(byte[] b, int off, int end, List<Protocol> layers) {
        if (end > off) {
            layers.add(new UnknownProtocol(Arrays.copyOfRange(b, off, end)));
        }
    }

    private static int u8(byte[] b, int i) {
        return b[i] & 0xff;
    }

    private static int u16(byte[] b, int i) {
        return (u8(b, i) << 8) | u8(b, i + 1);
    }

    private static long u32(byte[] b, int i) {
        return ((long) u16(b, i) << 16) | u16(b, i + 2);
    }

    private static MacAddress mac(byte[] b, int i) {
        return MacAddress.valueOf(Arrays.copyOfRange(b, i, i + 6));
    }

    private static IpAddress ip(byte[] b, int i) {
        return IpAddress.valueOf(Arrays.copyOfRange(b, i, i + 4));
    }
}
