// Stand-in of the controller SDK type Protocol (one layer of a Packet), written from the program's calls.
package com.hp.util.pkt;

public interface Protocol {
    ProtocolId id();
}
