// Stand-in of the controller SDK type MultipartType, written from the program's calls.
package com.hp.of.lib.mp;

/** The OpenFlow 1.3 multipart types. */
public enum MultipartType {
    DESC, FLOW, AGGREGATE, TABLE, PORT_STATS, QUEUE, GROUP, GROUP_DESC, GROUP_FEATURES, METER, METER_CONFIG,
    METER_FEATURES, TABLE_FEATURES, PORT_DESC, EXPERIMENTER
}
