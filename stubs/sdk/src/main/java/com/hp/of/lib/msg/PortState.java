// Stand-in of the controller SDK type PortState, written from the program's calls.
package com.hp.of.lib.msg;

/** OpenFlow 1.3 port state bits. */
public enum PortState {
    LINK_DOWN, LIVE
}
