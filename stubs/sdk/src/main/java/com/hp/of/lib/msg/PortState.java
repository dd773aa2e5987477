// Stand-in of the controller SDK type PortState, written from the program's calls.
package com.hp.of.lib.msg;

/** OpenFlow 1.3 port state bits, in bit order (the order is persisted as ordinal; do not change it). */
public enum PortState {
    LINK_DOWN, BLOCKED, LIVE
}
