// Stand-in of the controller SDK type OpenflowMessage, written from the program's calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;

/** Supertype of all OpenFlow messages. */
public abstract class OpenflowMessage {
    private final ProtocolVersion version;
    private final MessageType type;
    long xid;   // given by MessageFactory.assignXid

    OpenflowMessage(ProtocolVersion version, MessageType type) {
        this.version = version;
        this.type = type;
    }

    ProtocolVersion getVersion() {
        return version;
    }

    public MessageType getType() {
        return type;
    }
}
