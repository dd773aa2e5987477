// Stand-in of the controller SDK type MacAddress, written from the program's calls.
package com.hp.util.ip;

import java.io.Serializable;

public final class MacAddress implements Comparable<MacAddress>, Serializable {
    private static final long serialVersionUID = 1L;

    public static final MacAddress BROADCAST = new MacAddress(0xffffffffffffL);

    private final long bits;

    private MacAddress(long bits) {
        this.bits = bits;
    }

    /** Parses "aa:bb:cc:dd:ee:ff" (either case); throws IllegalArgumentException on anything else. */
    public static MacAddress valueOf(String text) {
        if (text == null || text.length() != 17) {
            throw new IllegalArgumentException("Malformed MAC address: " + text);
        }
        long bits = 0;
        for (int i = 0; i < 17; i++) {
            char c = text.charAt(i);
            if (i % 3 == 2) {
                if (c != ':') {
                    throw new IllegalArgumentException("Malformed MAC address: " + text);
                }
                continue;
            }
            int d = Character.digit(c, 16);
            if (d < 0) {
                throw new IllegalArgumentException("Malformed MAC address: " + text);
            }
            bits = (bits << 4) | d;
        }
        return new MacAddress(bits);
    }

    public static MacAddress mac(String text) {
        return valueOf(text);
    }

    /** From 6 bytes in network order. */
    public static MacAddress valueOf(byte[] bytes) {
        if (bytes == null || bytes.length != 6) {
            throw new IllegalArgumentException("MAC address needs 6 bytes");
        }
        long bits = 0;
        for (byte b : bytes) {
            bits = (bits << 8) | (b & 0xff);
        }
        return new MacAddress(bits);
    }

    public byte[] toByteArray() {
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) (bits >>> (8 * (5 - i)));
        }
        return bytes;
    }

    @Override
    public int compareTo(MacAddress o) {
        return Long.compare(bits, o.bits);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && ((MacAddress) o).bits == bits;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(bits);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(17);
        for (byte b : toByteArray()) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
