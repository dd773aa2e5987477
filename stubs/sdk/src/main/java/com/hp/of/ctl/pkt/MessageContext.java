// Stand-in of the controller SDK type MessageContext, written from the program's calls.
package com.hp.of.ctl.pkt;

import com.hp.of.ctl.MessageEvent;
import com.hp.of.lib.msg.OfmPacketIn;
import com.hp.util.pkt.Packet;

/** One packet-in; stays usable after the listener's event() returned. */
public interface MessageContext {
    MessageEvent srcEvent();
    Packet decodedPacket();
    OfmPacketIn getPacketIn();
    PacketOut packetOut();
}
