// Stand-in of the controller SDK's packet-in message (not named by the program; MessageContext.getPacketIn() returns it).
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.util.ip.BigPortNumber;

/** Built by the host; cookie -1 when no flow sent the packet (table miss without cookie). */
public class OfmPacketIn extends OpenflowMessage {
    private final BigPortNumber inPort;
    private final long cookie;

    public OfmPacketIn(ProtocolVersion pv, BigPortNumber inPort, long cookie) {
        super(pv, MessageType.PACKET_IN);
        this.inPort = inPort;
        this.cookie = cookie;
    }

    public BigPortNumber getInPort() {
        return inPort;
    }

    public long getCookie() {
        return cookie;
    }
}
