// Stand-in of the controller SDK type IpAddress (IPv4), written from the program's calls.
package com.hp.util.ip;

import java.io.Serializable;

public final class IpAddress implements Comparable<IpAddress>, Serializable {
    private static final long serialVersionUID = 1L;

    public static final IpAddress BROADCAST_IPv4 = new IpAddress(0xffffffff);
    public static final IpAddress UNDETERMINED_IPv4 = new IpAddress(0);

    private final int bits;

    private IpAddress(int bits) {
        this.bits = bits;
    }

    /** Parses dotted-quad IPv4 text; throws IllegalArgumentException on anything else. */
    public static IpAddress valueOf(String text) {
        if (text == null) {
            throw new IllegalArgumentException("IP address is null");
        }
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Malformed IP address: " + text);
        }
        int bits = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)) {
                throw new IllegalArgumentException("Malformed IP address: " + text);
            }
            int b = Integer.parseInt(part);
            if (b > 255) {
                throw new IllegalArgumentException("Malformed IP address: " + text);
            }
            bits = (bits << 8) | b;
        }
        return new IpAddress(bits);
    }

    public static IpAddress ip(String text) {
        return valueOf(text);
    }

    /** From 4 bytes in network order. */
    public static IpAddress valueOf(byte[] bytes) {
        if (bytes == null || bytes.length != 4) {
            throw new IllegalArgumentException("IPv4 address needs 4 bytes");
        }
        return new IpAddress(((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff));
    }

    static IpAddress valueOf(int bits) {
        return new IpAddress(bits);
    }

    int bits() {
        return bits;
    }

    public boolean isBroadcast() {
        return bits == 0xffffffff;
    }

    public boolean isUndetermined() {
        return bits == 0;
    }

    public byte[] toByteArray() {
        return new byte[]{(byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits};
    }

    @Override
    public int compareTo(IpAddress o) {
        return Integer.compareUnsigned(bits, o.bits);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && ((IpAddress) o).bits == bits;
    }

    @Override
    public int hashCode() {
        return bits;
    }

    @Override
    public String toString() {
        return (bits >>> 24) + "." + ((bits >>> 16) & 0xff) + "." + ((bits >>> 8) & 0xff) + "." + (bits & 0xff);
    }
}
