// Stand-in of the controller SDK type OfmPortStatus, written from the program's calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;

/** Built by the host when a port changed. */
public class OfmPortStatus extends OpenflowMessage {
    private final Port port;

    public OfmPortStatus(ProtocolVersion pv, Port port) {
        super(pv, MessageType.PORT_STATUS);
        this.port = port;
    }

    public Port getPort() {
        return port;
    }
}
