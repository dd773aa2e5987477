// Stand-in of the controller SDK type IcmpTypeCode, written from the program's calls.
package com.hp.util.pkt;

public enum IcmpTypeCode {
    ECHO_REPLY(0, 0), ECHO_REQ(8, 0), UNKNOWN(-1, -1);

    final int type;
    final int code;

    IcmpTypeCode(int type, int code) {
        this.type = type;
        this.code = code;
    }

    static IcmpTypeCode of(int type, int code) {
        for (IcmpTypeCode tc : values()) {
            if (tc.type == type && tc.code == code) {
                return tc;
            }
        }
        return UNKNOWN;
    }
}
