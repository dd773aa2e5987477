// Stand-in of the controller SDK type MBodyMutablePortStatsRequest, written from the program's calls.
package com.hp.of.lib.mp;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.BigPortNumber;

/** Body of a PORT_STATS request: the port asked for (default Port.ANY = all ports). */
public class MBodyMutablePortStatsRequest extends MultipartBody {
    private BigPortNumber port = Port.ANY;

    public MBodyMutablePortStatsRequest(ProtocolVersion pv) {
        super(MultipartType.PORT_STATS);
    }

    public MBodyMutablePortStatsRequest port(BigPortNumber port) {
        this.port = port;
        return this;
    }

    public BigPortNumber getPort() {
        return port;
    }

    @Override
    Object[] content() {
        return new Object[] {port};
    }
}
