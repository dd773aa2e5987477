package com.beltalio.spear.utils.sort.comparators;

import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.hp.util.ip.IpAddress;

import java.util.Comparator;

/**
 * Orders hosts by IP address, hosts without one last. A java.util.Comparator, for Stream.sorted;
 * REVERSE_INSTANCE is INSTACE reversed.
 */
public class HostsIpAddressComparator implements Comparator<Host> {

    public final static Comparator<Host> INSTACE = new HostsIpAddressComparator();

    public final static Comparator<Host> REVERSE_INSTANCE = INSTACE.reversed();

    private final Comparator<IpAddress> valueOrder = Comparator.nullsLast(Comparator.naturalOrder());

    @Override
    public int compare(Host first, Host second) {
        return valueOrder.compare(first.getIpAddress(), second.getIpAddress());
    }
}
