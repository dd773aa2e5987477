// Stand-in of the controller SDK type PacketListenerRole, written from the program's calls.
package com.hp.of.ctl.pkt;

public enum PacketListenerRole {
    DIRECTOR, OBSERVER
}
