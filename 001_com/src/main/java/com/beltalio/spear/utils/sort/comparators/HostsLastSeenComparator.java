package com.beltalio.spear.utils.sort.comparators;

import com.beltalio.spear.businesslogic.hosts.model.Host;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders hosts by last-seen date, hosts without one last. A java.util.Comparator, for Stream.sorted;
 * REVERSE_INSTANCE is INSTACE reversed.
 */
public class HostsLastSeenComparator implements Comparator<Host> {

    public final static Comparator<Host> INSTACE = new HostsLastSeenComparator();

    public final static Comparator<Host> REVERSE_INSTANCE = INSTACE.reversed();

    private final Comparator<Date> valueOrder = Comparator.nullsLast(Comparator.naturalOrder());

    @Override
    public int compare(Host first, Host second) {
        return valueOrder.compare(first.getLastSeen(), second.getLastSeen());
    }
}
