// Stand-in of the controller SDK type DhcpOption, written from the program's calls.
package com.hp.util.pkt;

public class DhcpOption {
    public enum Code {
        ADDR_LEASE_TIME(51), MSG_TYPE(53);

        final int code;

        Code(int code) {
            this.code = code;
        }

        static Code of(int code) {
            for (Code c : values()) {
                if (c.code == code) {
                    return c;
                }
            }
            return null;
        }
    }

    public enum MessageType {
        DISCOVER, OFFER, REQUEST, DECLINE, ACK, NAK, RELEASE, INFORM;

        /** The type for the wire value 1..8, else null. */
        static MessageType of(int value) {
            return value >= 1 && value <= values().length ? values()[value - 1] : null;
        }
    }

    final Code code;
    final byte[] value;

    DhcpOption(Code code, byte[] value) {
        this.code = code;
        this.value = value;
    }

    /** The value as an unsigned big-endian number (e.g. lease time in seconds). */
    public long number() {
        long n = 0;
        for (byte b : value) {
            n = (n << 8) | (b & 0xff);
        }
        return n;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(code + "=");
        for (byte b : value) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
