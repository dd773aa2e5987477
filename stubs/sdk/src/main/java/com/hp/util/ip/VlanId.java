// Stand-in of the controller SDK type VlanId, written from the program's calls.
package com.hp.util.ip;

public final class VlanId {
    private final int id;

    private VlanId(int id) {
        if (id < 0 || id > 4095) {
            throw new IllegalArgumentException("VLAN id out of range: " + id);
        }
        this.id = id;
    }

    public static VlanId vlan(int id) {
        return new VlanId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VlanId && ((VlanId) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return Integer.toString(id);
    }
}
