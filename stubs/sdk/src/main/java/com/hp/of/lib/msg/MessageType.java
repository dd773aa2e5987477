// Stand-in of the controller SDK type MessageType, written from the program's calls.
package com.hp.of.lib.msg;

/** The OpenFlow 1.3 message types that the program and the host exchange. */
public enum MessageType {
    PACKET_IN, PORT_STATUS, PACKET_OUT, FLOW_MOD, MULTIPART_REQUEST, MULTIPART_REPLY
}
