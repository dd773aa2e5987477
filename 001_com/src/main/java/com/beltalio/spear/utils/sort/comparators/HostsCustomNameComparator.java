package com.beltalio.spear.utils.sort.comparators;

import com.beltalio.spear.businesslogic.hosts.model.Host;

import java.util.Comparator;

/**
 * Orders hosts by custom name, hosts without one last. A java.util.Comparator, for Stream.sorted;
 * REVERSE_INSTANCE is INSTACE reversed.
 */
public class HostsCustomNameComparator implements Comparator<Host> {

    public final static Comparator<Host> INSTACE = new HostsCustomNameComparator();

    public final static Comparator<Host> REVERSE_INSTANCE = INSTACE.reversed();

    private final Comparator<String> valueOrder = Comparator.nullsLast(Comparator.naturalOrder());

    @Override
    public int compare(Host first, Host second) {
        return valueOrder.compare(first.getCustomName(), second.getCustomName());
    }
}
