// Stand-in of the controller SDK type MfbEthDst, written from the program's calls.
package com.hp.of.lib.match;

import com.hp.util.ip.MacAddress;

/** The ETH_DST match field. */
public class MfbEthDst extends MatchField {
    MfbEthDst(MacAddress mac) {
        super(OxmBasicFieldType.ETH_DST, mac, null);
    }

    public MacAddress getMacAddress() {
        return (MacAddress) value;
    }
}
