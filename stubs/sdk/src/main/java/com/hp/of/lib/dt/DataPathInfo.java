// Stand-in of the controller SDK type DataPathInfo, written from the program's calls.
package com.hp.of.lib.dt;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.IpAddress;

import java.util.List;

/** A connected switch as the controller sees it; served by the host. */
public interface DataPathInfo {
    DataPathId dpid();

    ProtocolVersion negotiated();

    /** Epoch milliseconds of the moment the switch became ready. */
    long readyAt();

    /** May include the LOCAL port. */
    List<Port> ports();

    int numTables();

    String hardwareDescription();

    String manufacturerDescription();

    IpAddress remoteAddress();
}
