package com.beltalio.spear.utils.sort.comparators;

import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;

import java.util.Comparator;

/**
 * Orders hosts by the dpid of their connection point, then by its port, hosts without one last. A
 * java.util.Comparator, for Stream.sorted; REVERSE_INSTANCE is INSTACE reversed.
 */
public class HostsSwitchComparator implements Comparator<Host> {

    public final static Comparator<Host> INSTACE = new HostsSwitchComparator();

    public final static Comparator<Host> REVERSE_INSTANCE = INSTACE.reversed();

    private final Comparator<ConnectionPoint> valueOrder = Comparator.nullsLast(Comparator.comparing(ConnectionPoint::getDpid)
            .thenComparingLong(connectionPoint -> connectionPoint.getPort().toLong()));

    @Override
    public int compare(Host first, Host second) {
        return valueOrder.compare(first.getConnectionPoint().orElse(null), second.getConnectionPoint().orElse(null));
    }
}
