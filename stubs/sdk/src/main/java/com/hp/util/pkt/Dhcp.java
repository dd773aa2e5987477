// Stand-in of the controller SDK type Dhcp (BOOTP message with DHCP options), written from the program's calls.
package com.hp.util.pkt;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.Map;

public class Dhcp implements Protocol {
    final byte[] bytes;     // the message as on the wire; the fields below are read from it
    final long transactionId;
    final IpAddress clientAddr;
    final IpAddress yourAddr;
    final MacAddress clientHwAddr;
    final Map<DhcpOption.Code, DhcpOption> options;
    final DhcpOption.MessageType msgType;

    Dhcp(byte[] bytes, long transactionId, IpAddress clientAddr, IpAddress yourAddr, MacAddress clientHwAddr,
         Map<DhcpOption.Code, DhcpOption> options, DhcpOption.MessageType msgType) {
        this.bytes = bytes;
        this.transactionId = transactionId;
        this.clientAddr = clientAddr;
        this.yourAddr = yourAddr;
        this.clientHwAddr = clientHwAddr;
        this.options = options;
        this.msgType = msgType;
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.DHCP;
    }

    public DhcpOption.MessageType msgType() {
        return msgType;
    }

    public MacAddress clientHwAddr() {
        return clientHwAddr;
    }

    public IpAddress clientAddr() {
        return clientAddr;
    }

    public IpAddress yourAddr() {
        return yourAddr;
    }

    public Map<DhcpOption.Code, DhcpOption> options() {
        return options;
    }

    @Override
    public String toString() {
        return "DHCP: " + msgType + " xid=0x" + Long.toHexString(transactionId) + " chaddr=" + clientHwAddr
                + " ciaddr=" + clientAddr + " yiaddr=" + yourAddr + " options=" + options.values();
    }
}
