// Stand-in of the controller SDK type MultipartType, written from the program's calls.
package com.hp.of.lib.mp;

/** The OpenFlow 1.3 multipart types that the program requests. */
public enum MultipartType {
    FLOW, PORT_STATS, TABLE_FEATURES
}
