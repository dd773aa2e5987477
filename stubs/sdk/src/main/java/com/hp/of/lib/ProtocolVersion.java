// Stand-in of the controller SDK type ProtocolVersion, written from the program's calls.
package com.hp.of.lib;

/** OpenFlow protocol version; code() is the wire value of the header's version byte. */
public enum ProtocolVersion {
    V_1_3(4, "1.3.0");

    private final byte code;
    private final String display;

    ProtocolVersion(int code, String display) {
        this.code = (byte) code;
        this.display = display;
    }

    public byte code() {
        return code;
    }

    public String toDisplayString() {
        return display;
    }

    /** Throws IllegalArgumentException for an unknown code. */
    public static ProtocolVersion decode(byte code) {
        for (ProtocolVersion pv : values()) {
            if (pv.code == code) {
                return pv;
            }
        }
        throw new IllegalArgumentException("Unknown OpenFlow version code: " + code);
    }
}
