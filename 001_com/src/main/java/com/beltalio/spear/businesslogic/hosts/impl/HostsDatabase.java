/*
 * Keeps every known host in memory, keyed by MAC address, and answers lookups that filter hosts by
 * connected and implemented state and by connection point. The map is concurrent, so a single get,
 * put or remove is atomic. Compound work is grouped by a separate read-write lock that callers
 * take through readLock, writeLock and their unlock methods. Only getCopiedHosts takes that lock
 * itself. The other queries rely on the caller to hold it.
 */
package com.beltalio.spear.businesslogic.hosts.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.hosts.model.HostsCounts;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class HostsDatabase {
    private static final Logger log = LoggerFactory.getLogger(HostsDatabase.class);

    /**
     * This lock does not guard the map directly; it only orders code that acquires it. Because it
     * is reentrant, a thread holding the write lock may also take the read lock, which lets
     * getCopiedHosts run under a caller's write lock. A thread holding only the read lock will
     * block forever if it tries to take the write lock.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * ConcurrentHashMap rejects null keys, so passing a null MAC address to any method here throws
     * NullPointerException.
     */
    private final Map<MacAddress, Host> hosts = new ConcurrentHashMap<>();

    public Host getHostCreateIfAbsent(final MacAddress macAddress) {
        // computeIfAbsent creates at most one Host per MAC address, even when callers race, and
        // every later call returns that same instance.
        return hosts.computeIfAbsent(macAddress, (k) -> new Host(macAddress));
    }

    public void removeHost(final MacAddress macAddress) {
        hosts.remove(macAddress);
    }

    public Optional<Host> getHostByMacAddress(final MacAddress macAddress) {
        return Optional.ofNullable(hosts.get(macAddress));
    }

    public Collection<Host> getHosts() {
        // Returns the live values view, so callers get the stored Host objects and later map
        // changes show through it.
        return hosts.values();
    }

    public Collection<Host> getCopiedHosts() {
        readLock();
        // Each host is copied while the read lock is held, so no write-lock holder can be midway
        // through changing it.
        final Set<Host> hosts = getHosts().stream().map(Host::copy).collect(Collectors.toSet());
        readUnlock();
        return hosts;
    }

    public Collection<Host> getHostsConnectedToSwitch(final DataPathId dataPathId) {
        // isPresent is checked before get, so hosts without a connection point are skipped rather
        // than throwing.
        final Predicate<Host> dpidPredicate = host ->
                host.isConnected() && host.getConnectionPoint().isPresent() &&
                        host.getConnectionPoint().get().getDpid().equals(dataPathId);

        return hosts.values().stream().filter(dpidPredicate).collect(Collectors.toSet());
    }

    public Collection<Host> getHostsImplementedOnConnectionPoint(final ConnectionPoint connectionPoint) {
        final Predicate<Host> cpPredicate = host ->
                host.isConnected() && host.isImplemented() &&
                        host.getConnectionPoint().isPresent() &&
                        host.getConnectionPoint().get().equals(connectionPoint);

        return hosts.values().stream().filter(cpPredicate).collect(Collectors.toSet());
    }

    public Collection<Host> getHostsThatWasImplementedOnConnectionPoint(final ConnectionPoint connectionPoint) {
        // Selects hosts that are neither connected nor implemented but still remember the given
        // connection point.
        final Predicate<Host> cpPredicate = host ->
                !host.isConnected() && !host.isImplemented() &&
                        host.getConnectionPoint().isPresent() &&
                        host.getConnectionPoint().get().equals(connectionPoint);

        return hosts.values().stream().filter(cpPredicate).collect(Collectors.toSet());
    }

    public Collection<Host> getHostsThatProbablyAreConnected() {
        final Predicate<Host> hostPredicate = host ->
                !host.isConnected() && !host.isImplemented() && host.getConnectionPoint().isPresent();

        return hosts.values().stream().filter(hostPredicate).collect(Collectors.toSet());
    }

    /**
     * Groups connected, implemented hosts by connection point and counts them. For example, two
     * such hosts on port A and one on port B give {A=2, B=1}. Each of these hosts must carry a
     * connection point, or get throws NoSuchElementException.
     */
    public HostsCounts getImplementedHostsCounts() {
        final Predicate<Host> connectedAndImplementedPredicate = host ->
                host.isConnected() && host.isImplemented();

        final Map<ConnectionPoint, Long> hostsCountPerPort = hosts.values().stream()
                .filter(connectedAndImplementedPredicate)
                .collect(Collectors.groupingBy(host -> host.getConnectionPoint().get(), Collectors.counting()));
        return new HostsCounts(hostsCountPerPort);
    }

    /**
     * Each writeLock call must be paired with writeUnlock on the same thread, as callers do in
     * finally blocks.
     */
    public void writeLock() {
        readWriteLock.writeLock().lock();
    }

    public void writeUnlock() {
        readWriteLock.writeLock().unlock();
    }

    /**
     * Any number of threads may hold the read lock at once, while no thread holds the write lock.
     */
    public void readLock() {
        readWriteLock.readLock().lock();
    }

    public void readUnlock() {
        readWriteLock.readLock().unlock();
    }

}
