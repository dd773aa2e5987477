// Stand-in of the controller SDK type MessageFactory, written from the program's calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.mp.MBodyMutableFlowStatsRequest;
import com.hp.of.lib.mp.MultipartType;

import java.util.concurrent.atomic.AtomicLong;

/** Creates mutable messages; freeze them with toImmutable() before sending. */
public final class MessageFactory {
    private static final AtomicLong XID = new AtomicLong();

    private MessageFactory() {
    }

    /** PACKET_OUT: an OfmMutablePacketOut; MULTIPART_REQUEST: an OfmMutableMultipartRequest without type or body. */
    public static OpenflowMessage create(ProtocolVersion pv, MessageType type) {
        switch (type) {
            case PACKET_OUT:
                return new OfmMutablePacketOut(pv);
            case MULTIPART_REQUEST:
                return new OfmMutableMultipartRequest(pv);
            default:
                throw new IllegalArgumentException("Cannot create a " + type + " message here");
        }
    }

    /** FLOW_MOD: an OfmMutableFlowMod with the command. */
    public static OpenflowMessage create(ProtocolVersion pv, MessageType type, FlowModCommand command) {
        check(type, MessageType.FLOW_MOD);
        return new OfmMutableFlowMod(pv, command);
    }

    /** MULTIPART_REQUEST of the type; FLOW comes with an MBodyMutableFlowStatsRequest body (all tables, empty match). */
    public static OpenflowMessage create(ProtocolVersion pv, MessageType type, MultipartType mpType) {
        check(type, MessageType.MULTIPART_REQUEST);
        OfmMutableMultipartRequest request = new OfmMutableMultipartRequest(pv).type(mpType);
        return mpType == MultipartType.FLOW ? request.body(new MBodyMutableFlowStatsRequest(pv)) : request;
    }

    /** Gives the message a new transaction id; may be called again on the same message. */
    public static void assignXid(OpenflowMessage msg) {
        msg.xid = XID.incrementAndGet() & 0xffffffffL;
    }

    private static void check(MessageType type, MessageType expected) {
        if (type != expected) {
            throw new IllegalArgumentException("Cannot create a " + type + " message with these arguments");
        }
    }
}
