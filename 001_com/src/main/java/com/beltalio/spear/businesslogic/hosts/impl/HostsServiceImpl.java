/*
 * Serves host queries and updates on top of the in-memory host store. Reads take the store's read
 * lock and return either copies of Host objects or counts, so callers never hold the stored
 * instances. Updates take the write lock, build a HostsChanges over a host filter with the new
 * values, and hand it to HostsManager.updateHosts. The lock is released in finally blocks, so an
 * exception thrown in a filter or by the manager cannot leave it held.
 */
package com.beltalio.spear.businesslogic.hosts.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.hosts.api.HostsService;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HostsServiceImpl implements HostsService {
    private final static Logger log = LoggerFactory.getLogger(HostsServiceImpl.class);

    private final HostsDatabase hostsDatabase;
    private final HostsManager hostsManager;

    @Autowired
    public HostsServiceImpl(final HostsDatabase hostsDatabase,
                            final HostsManager hostsManager) {
        this.hostsDatabase = hostsDatabase;
        this.hostsManager = hostsManager;
    }

    /**
     * @return copies of all hosts
     */
    @Override
    public Collection<Host> getHosts() {
        // getCopiedHosts takes and releases the read lock itself.
        return hostsDatabase.getCopiedHosts();
    }

    /**
     * @param macAddress mac address of host to get
     * @return Optional containing copy of requested host (clone, not reference to model)
     */
    @Override
    public Optional<Host> getHostByMacAdddress(final MacAddress macAddress) {
        hostsDatabase.readLock();
        try {
            final Optional<Host> host = hostsDatabase.getHostByMacAddress(macAddress);
            if (host.isPresent()) {
                // The copy is made before the finally block releases the read lock, so it reflects
                // a state that no write-lock holder is midway through changing.
                return Optional.of(host.get().copy());
            }
            return Optional.empty();
        } finally {
            hostsDatabase.readUnlock();
        }
    }

    /**
     * @param dataPathId data path id of switch
     * @return requested hosts connected to switch
     */
    @Override
    public Collection<Host> getHostsConnectedToSwitch(final DataPathId dataPathId) {
        hostsDatabase.readLock();
        try {
            // The store's filter takes no lock itself, so the read lock taken here covers both the
            // filtering and the copying.
            return hostsDatabase.getHostsConnectedToSwitch(dataPathId).stream().map(Host::copy).collect(Collectors.toSet());
        } finally {
            hostsDatabase.readUnlock();
        }
    }

    /**
     * Updates hosts. Each change in host model should be handled
     * by hostsManager.
     */
    @Override
    public void updateHosts(final HostsChanges hostsChanges) {
        // No store lock is taken here, unlike the other updating methods in this class.
        hostsManager.updateHosts(hostsChanges);
    }

    @Override
    public void clearHostsClearPassData() {
        hostsDatabase.writeLock();
        try {
            // The filter accepts every host, so both ClearPass fields are set to null on all hosts
            // in one change.
            final HostsChanges hostsChanges = new HostsChanges(host -> true);
            hostsChanges.setClearPassData(null);
            hostsChanges.setClearPassRefreshDate(null);
            hostsManager.updateHosts(hostsChanges);
        } finally {
            hostsDatabase.writeUnlock();
        }
    }

    @Override
    public void disconnectHostsCollidingWithNewLinks(final Set<TopologyLink> newLinks) {
        hostsDatabase.writeLock();
        try {
            // The filter matches a connected host whose connection point lies on any of the new
            // links. For example, a host on switch S port 3 is disconnected when a new link
            // touches S port 3. An empty set of links matches no host.
            final HostsChanges hostsChanges = new HostsChanges(host -> {
                if (host.isConnected()) {
                    for (final TopologyLink newLink : newLinks) {
                        if (newLink.hasConnectionPoint(host.getConnectionPoint().get())) {
                            return true;
                        }
                    }
                }
                return false;
            });
            hostsChanges.setConnected(false);
            hostsManager.updateHosts(hostsChanges);
        } finally {
            hostsDatabase.writeUnlock();
        }
    }

    @Override
    public void disconnectHost(final MacAddress macAddress) {
        hostsDatabase.writeLock();
        try {
            // Only a connected host with this exact MAC matches. An unknown or already
            // disconnected host gets no change.
            final HostsChanges hostsChanges = new HostsChanges(host -> host.isConnected() && host.getMacAddress().equals(macAddress));
            hostsChanges.setConnected(false);
            hostsManager.updateHosts(hostsChanges);
        } finally {
            hostsDatabase.writeUnlock();
        }
    }

    @Override
    public long getImplementedHostsCount() {
        hostsDatabase.readLock();
        try {
            // Implemented hosts are counted whether or not they are connected.
            return hostsDatabase.getHosts().stream().filter(Host::isImplemented).count();
        } finally {
            hostsDatabase.readUnlock();
        }
    }

    @Override
    public long getConnectedHostsCount() {
        hostsDatabase.readLock();
        try {
            return hostsDatabase.getHosts().stream().filter(Host::isConnected).count();
        } finally {
            hostsDatabase.readUnlock();
        }
    }

    @Override
    public long getHostsWithDhcpIpCount() {
        hostsDatabase.readLock();
        try {
            // Both this count and the static-IP count are limited to connected hosts. On one
            // unchanged snapshot the two add up to getConnectedHostsCount, but separate calls take
            // separate locks and may see different states.
            return hostsDatabase.getHosts().stream()
                    .filter(host -> host.isConnected() && host.hasIpFromDhcp())
                    .count();
        } finally {
            hostsDatabase.readUnlock();
        }
    }

    @Override
    public long getHostsWithStaticIpCount() {
        hostsDatabase.readLock();
        try {
            return hostsDatabase.getHosts().stream()
                    .filter(host -> host.isConnected() && !host.hasIpFromDhcp())
                    .count();
        } finally {
            hostsDatabase.readUnlock();
        }
    }

    @Override
    public void removeTree(final Long id) {
        hostsDatabase.writeLock();
        try {
            // Objects.equals lets a null id match hosts whose indicated tree is null. The matching
            // hosts then stop using an indicated tree and have it cleared.
            final HostsChanges hostsChanges = new HostsChanges(host -> Objects.equals(host.getIndicatedTree(), id));
            hostsChanges.setUseIndicatedTree(false);
            hostsChanges.setIndicatedTree(null);
            hostsManager.updateHosts(hostsChanges);
        } finally {
            hostsDatabase.writeUnlock();
        }
    }
}
