/*
 * Counts hosts per connection point with a running total; the constructor sums the map once and
 * then increment and decrement adjust an entry and the total together. The given map is kept and
 * returned by reference, so edits made through it bypass the total.
 */
package com.beltalio.spear.businesslogic.hosts.model;

import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;

import java.util.HashMap;
import java.util.Map;

public class HostsCounts {
    private long totalHostsCount;
    private Map<ConnectionPoint, Long> hostsCountPerPort = new HashMap<>();

    public HostsCounts(Map<ConnectionPoint, Long> hostsCountPerPort) {
        this.hostsCountPerPort = hostsCountPerPort;
        totalHostsCount = hostsCountPerPort.entrySet().stream().mapToLong(Map.Entry::getValue).sum();
    }

    public long getTotalHostsCount() {
        return totalHostsCount;
    }

    public long getHostsCount(ConnectionPoint connectionPoint) {
        // An unknown point reads as 0 without adding an entry.
        return hostsCountPerPort.getOrDefault(connectionPoint, 0L);
    }

    public Map<ConnectionPoint, Long> getHostsCountPerPort() {
        return hostsCountPerPort;
    }

    public void incrementHostsCount(ConnectionPoint connectionPoint) {
        Long hostsCount = hostsCountPerPort.computeIfAbsent(connectionPoint, k -> 0L);
        hostsCountPerPort.put(connectionPoint, hostsCount + 1L);
        totalHostsCount++;
    }

    /**
     * A missing or zero entry throws before anything changes: from {A=1}, a first call leaves A=0
     * and total 0, and a second throws.
     */
    public void decrementHostsCount(ConnectionPoint connectionPoint) {
        Long hostsCount = hostsCountPerPort.get(connectionPoint);
        if (hostsCount == null || hostsCount == 0L) {
            throw new IllegalArgumentException("Can not decrement " + connectionPoint + " hosts count, because it is already equals 0");
        }
        hostsCountPerPort.put(connectionPoint, hostsCount - 1L);
        totalHostsCount--;
    }
}
