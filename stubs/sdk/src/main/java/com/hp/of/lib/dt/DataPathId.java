// Stand-in of the controller SDK type DataPathId, written from the program's calls.
package com.hp.of.lib.dt;

import com.hp.util.ip.MacAddress;

/** 64-bit datapath id; text form "00:00:aa:bb:cc:dd:ee:ff" (lower-case hex), also parsed without colons. */
public final class DataPathId implements Comparable<DataPathId> {
    private final long id;

    private DataPathId(long id) {
        this.id = id;
    }

    /** Throws IllegalArgumentException on malformed text. */
    public static DataPathId valueOf(String text) {
        String hex = text.trim().replace(":", "");
        if (hex.isEmpty() || hex.length() > 16) {
            throw new IllegalArgumentException("Malformed datapath id: " + text);
        }
        return new DataPathId(Long.parseUnsignedLong(hex, 16));
    }

    public static DataPathId dpid(String text) {
        return valueOf(text);
    }

    /** The low 48 bits. */
    public MacAddress getMacAddress() {
        return MacAddress.valueOf(toString().substring(6));
    }

    @Override
    public int compareTo(DataPathId o) {
        return Long.compareUnsigned(id, o.id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataPathId && ((DataPathId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(23);
        for (int shift = 56; shift >= 0; shift -= 8) {
            sb.append(String.format("%02x", (id >>> shift) & 0xff)).append(shift > 0 ? ":" : "");
        }
        return sb.toString();
    }
}
