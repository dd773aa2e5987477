package com.beltalio.spear.domain.model;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.SubnetMask;

/**
 * An IPv4 network given by address and mask. Equal by value (address and mask), so groups built
 * from the same network fields are equal.
 */
public class IpAddressGroup {

    private final IpAddress ipAddress;
    private final IpAddress mask;

    public IpAddressGroup(IpAddress ipAddress, IpAddress mask) {
        this.ipAddress = ipAddress;
        this.mask = mask;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public IpAddress getMask() {
        return mask;
    }

    /**
     * True for the mask 255.255.255.255, which matches the address alone.
     */
    public boolean isSingleAddress() {
        return mask.isBroadcast();
    }

    /**
     * True when the address lies in this network: its network portion under the mask equals
     * that of the group's address.
     */
    public boolean contains(IpAddress address) {
        if (isSingleAddress()) {
            return ipAddress.equals(address);
        }
        SubnetMask subnetMask = SubnetMask.valueOf(mask);
        return subnetMask.networkPortion(ipAddress).equals(subnetMask.networkPortion(address));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IpAddressGroup that = (IpAddressGroup) o;

        if (ipAddress != null ? !ipAddress.equals(that.ipAddress) : that.ipAddress != null) return false;
        return mask != null ? mask.equals(that.mask) : that.mask == null;
    }

    @Override
    public int hashCode() {
        int result = ipAddress != null ? ipAddress.hashCode() : 0;
        result = 31 * result + (mask != null ? mask.hashCode() : 0);
        return result;
    }
}
