// Stand-in of the controller SDK type PacketOut, written from the program's calls.
package com.hp.of.ctl.pkt;

public interface PacketOut {
    /** Stops the controller's default forwarding of this packet-in. */
    void block();
}
