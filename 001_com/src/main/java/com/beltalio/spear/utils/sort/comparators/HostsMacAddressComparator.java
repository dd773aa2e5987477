package com.beltalio.spear.utils.sort.comparators;

import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.hp.util.ip.MacAddress;

import java.util.Comparator;

/**
 * Orders hosts by MAC address, hosts without one last. A java.util.Comparator, for Stream.sorted;
 * REVERSE_INSTANCE is INSTACE reversed.
 */
public class HostsMacAddressComparator implements Comparator<Host> {

    public final static Comparator<Host> INSTACE = new HostsMacAddressComparator();

    public final static Comparator<Host> REVERSE_INSTANCE = INSTACE.reversed();

    private final Comparator<MacAddress> valueOrder = Comparator.nullsLast(Comparator.naturalOrder());

    @Override
    public int compare(Host first, Host second) {
        return valueOrder.compare(first.getMacAddress(), second.getMacAddress());
    }
}
