// Stand-in of the controller SDK type SubnetMask, written from the program's calls.
package com.hp.util.ip;

public final class SubnetMask {
    private final IpAddress mask;

    private SubnetMask(IpAddress mask) {
        this.mask = mask;
    }

    public static SubnetMask valueOf(IpAddress mask) {
        return new SubnetMask(mask);
    }

    /** The given address ANDed with this mask. */
    public IpAddress networkPortion(IpAddress ip) {
        return IpAddress.valueOf(ip.bits() & mask.bits());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SubnetMask && ((SubnetMask) o).mask.equals(mask);
    }

    @Override
    public int hashCode() {
        return mask.hashCode();
    }

    @Override
    public String toString() {
        return mask.toString();
    }
}
