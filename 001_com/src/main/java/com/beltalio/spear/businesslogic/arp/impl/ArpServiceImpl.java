/*
 * Maintains an ARP database holding, per switch, entries keyed by MAC address for hosts and
 * routers, and publishes an ArpEvent for each entry added, changed or removed. Entries for one
 * address come from a breadth-first walk of the address's tree, starting at the switch it is
 * attached to. Incremental changes take the object monitor and then the write lock. A full
 * recalculation after a tree change builds a new database without locks and swaps it in under the
 * write lock, retrying when the change counter moved meanwhile.
 */
package com.beltalio.spear.businesslogic.arp.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Pair;
import com.beltalio.spear.businesslogic.arp.api.ArpService;
import com.beltalio.spear.businesslogic.arp.model.ArpDatabase;
import com.beltalio.spear.businesslogic.arp.model.ArpDatabaseChange;
import com.beltalio.spear.businesslogic.arp.model.ArpEntry;
import com.beltalio.spear.businesslogic.hosts.api.HostsService;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.topology.model.ClusteredTopology;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.businesslogic.trees.api.TreesService;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.event.ArpEvent;
import com.beltalio.spear.domain.event.MacAddressArpEvent;
import com.beltalio.spear.domain.event.enums.ArpEventType;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ArpServiceImpl implements ArpService {

    /**
     * Reentrant, so a caller already holding the write lock through writeLock can still call
     * addArpEntriesForMacAddress or removeArpEntriesForMacAddress. A thread holding only the read
     * lock must not call them, because ReentrantReadWriteLock cannot upgrade a read lock and would
     * block forever.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    @Autowired
    private TopologyService topologyService;

    @Autowired
    private HostsService hostsService;

    @Autowired
    private RoutersRepository routersRepository;

    @Autowired
    private TreesService treesService;

    @Autowired
    private ApplicationEventPublisher publisher;

    /**
     * Replaced wholesale by start and by a successful recalculation, so a reference obtained
     * earlier from getArpDatabase may point at an old instance.
     */
    private ArpDatabase arpDatabase = new ArpDatabase();

    /**
     * Set by start and cleared by stop; only isRunning reads it.
     */
    private boolean running = false;

    /**
     * Counts entries added or removed; changed only under the write lock.
     */
    private volatile long entriesChanges = 0;


    @Override
    public void start() {
        // A second start while running does nothing, so the existing entries are kept.
        if(!running) {
            // Start with a fresh arp database instance
            arpDatabase = new ArpDatabase();

            // Make sure we have ARP for hosts and routers
            initializeHostsAndRouters();

            running = true;
        }
    }

    /**
     * Adds entries on top of the current database without removing any, so entries for vanished
     * hosts or routers stay until a recalculation or removal. The Optional get on a host's
     * connection point throws if it is empty, so implemented hosts are expected to have one.
     * Routers without an active connection point are skipped.
     */
    private void initializeHostsAndRouters() {
        // Make sure we have ARP info for all hosts
        hostsService.getHosts().stream().
                filter(Host::isImplemented).
                forEach(host -> {
                    // Make sure host is a part of active topology
                    if (topologyService.hasSwitch(host.getConnectionPoint().get().getDpid())) {
                        addArpEntriesForHost(host);
                    }
                });

        // Make sure we have ARP info for all routers
        for(Router router : routersRepository.getRouters()) {
            ConnectionPoint cp = router.getActiveConnectionPoint();
            if(cp != null) {
                addArpEntriesForMacAddress(
                        treesService.getTree(router.getCurrentTree()),
                        cp.getDpid(),
                        cp.getPort(),
                        router.getMacAddress(),
                        router.getIpAddress());
            }
        }
    }

    @Override
    public void stop() {
        if(running) {
            // Just set as no longer running, data will be replaced at next start
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void add(DataPathId dpid, ArpEntry arpEntry) {
        // The database reports whether the entry was new; only then is the counter bumped and an
        // ADDED event published, so re-adding an identical entry is silent. Callers here hold the
        // write lock, which the counter's update needs.
        if(arpDatabase.add(dpid, arpEntry)) {
            entriesChanges++;
            publisher.publishEvent(new ArpEvent(ArpEventType.ADDED, dpid, arpEntry));
        }
    }


    @Override
    public void updateEntriesAfterTreeTopologyChanged() {
        // Calculated again when an entry was added or removed meanwhile; the swap would discard it.
        while (!tryUpdateEntriesAfterTreeTopologyChanged()) {
        }
    }

    private boolean tryUpdateEntriesAfterTreeTopologyChanged() {
        // This snapshot is compared under the write lock later to detect an add or removal made
        // while the new database was built. Example: the counter reads 12 here, a concurrent host
        // addition bumps it to 14, and the check sees 14 != 12, so the whole calculation runs
        // again.
        long entriesChangesAtStart = entriesChanges;
        // Built without any lock, so readers and incremental updates are not blocked during the
        // walks.
        ArpDatabase newArpDatabase = new ArpDatabase();

        // First add all hosts to look if they changed
        Collection<Host> hosts = hostsService.getHosts();
        hosts.stream().
                filter(Host::isImplemented).
                forEach(host -> {
                    ConnectionPoint cp = host.getConnectionPoint().get();
                    // Make sure host is a part of active topology
                    if (topologyService.hasSwitch(cp.getDpid())) {
                        // Calculate arp entries but don't apply them
                        Set<Pair<DataPathId, ArpEntry>> arpEntries = calculateArpEntriesForMacAddress(
                                treesService.getTree(host.getCurrentTree()),
                                cp.getDpid(),
                                cp.getPort(),
                                host.getMacAddress(),
                                host.getIpAddress());

                        // Add entries to new db
                        for(Pair<DataPathId, ArpEntry> arpEntry: arpEntries) {
                            // Entries go straight into the new database, so no events or counter
                            // changes happen while building it.
                            newArpDatabase.add(arpEntry.getFirst(), arpEntry.getSecond());
                        }
                    }
                });

        // Now add routers to see if they changed
        for(Router router : routersRepository.getRouters()) {
            ConnectionPoint activeCp = router.getActiveConnectionPoint();
            if(activeCp != null) {
                // Calculate arp entries but don't apply them
                Set<Pair<DataPathId, ArpEntry>> arpEntries = calculateArpEntriesForMacAddress(
                        treesService.getTree(router.getCurrentTree()),
                        activeCp.getDpid(),
                        activeCp.getPort(),
                        router.getMacAddress(),
                        router.getIpAddress());

                // Add entries to new db
                for(Pair<DataPathId, ArpEntry> arpEntry: arpEntries) {
                    newArpDatabase.add(arpEntry.getFirst(), arpEntry.getSecond());
                }
            }
        }

        // The check, diff, swap and publishing share one write lock hold, so no incremental change
        // can slip in between the check and the swap. The swap itself does not bump the counter.
        writeLock();
        try {
            if (entriesChanges != entriesChangesAtStart) {
                return false;
            }

            // Compare dbs to see what changed
            List<ArpDatabaseChange> changes = arpDatabase.getDifferences(newArpDatabase);

            // Assign new db to arp database
            arpDatabase = newArpDatabase;

            // Inform others
            for (ArpDatabaseChange change : changes) {
                // DELETED changes are published as REMOVED, the same type
                // removeArpEntriesForMacAddress uses, and MODIFIED events carry both the new and
                // the old entry.
                switch (change.getType()) {
                    case ADDED:
                        publisher.publishEvent(new ArpEvent(ArpEventType.ADDED,
                                change.getDpid(),
                                change.getNewEntry()));
                        break;
                    case MODIFIED:
                        publisher.publishEvent(new ArpEvent(ArpEventType.MODIFIED,
                                change.getDpid(),
                                change.getNewEntry(),
                                change.getOldEntry()));
                        break;
                    case DELETED:
                        publisher.publishEvent(new ArpEvent(ArpEventType.REMOVED,
                                change.getDpid(),
                                change.getOldEntry()));
                        break;
                }
            }
        } finally {
            writeUnlock();
        }
        return true;
    }

    @Override
    public void addArpEntriesForMacAddress(ClusteredTopology tree, DataPathId dpid, BigPortNumber port, MacAddress macAddress, IpAddress ipAddress) {
        // The monitor is taken before the write lock, in the same order as
        // removeArpEntriesForMacAddress, so the two cannot deadlock each other; recalculation
        // takes only the write lock.
        synchronized (this) {
            // A null tree returns before any locking and publishes nothing, not even a
            // MacAddressArpEvent.
            if (tree == null) {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "calculateArpEntriesForMacAddress {}: tree is null /1/", new Object[]{macAddress});
                return;
            }

            writeLock();
            try {
                Set<Pair<DataPathId, ArpEntry>> entries = calculateArpEntriesForMacAddress(tree, dpid, port, macAddress, ipAddress);

                // Add all entries to db
                for (Pair<DataPathId, ArpEntry> entry : entries) {
                    // Going through add means only entries new to the database raise an ArpEvent
                    // and bump the counter.
                    add(entry.getFirst(), entry.getSecond());
                }

                // Unlike the ArpEvents, this event lists every computed entry, including ones
                // already present, and is sent even when the set is empty.
                publisher.publishEvent(new MacAddressArpEvent(macAddress, entries));
            } finally {
                writeUnlock();
            }
        }
    }

    @Override
    public void addArpEntriesForHost(Host host) {
        // The Optional get throws if the host has no connection point.
        ConnectionPoint cp = host.getConnectionPoint().get();
        addArpEntriesForMacAddress(treesService.getTree(host.getCurrentTree()), cp.getDpid(), cp.getPort(), host.getMacAddress(), host.getIpAddress());
    }

    @Override
    public void addArpEntriesForRouter(Router router) {
        ConnectionPoint cp = router.getActiveConnectionPoint();
        // A router with no active connection point gets no entries and no event.
        if(cp != null) {
            addArpEntriesForMacAddress(treesService.getTree(router.getCurrentTree()), cp.getDpid(), cp.getPort(), router.getMacAddress(), router.getIpAddress());
        }
    }

    @Override
    public void removeArpEntriesForMacAddress(MacAddress macAddress) {
        synchronized (this) {
            writeLock();
            try {
                // removeArps yields each removed switch and entry pair. Each pair bumps the
                // counter and publishes REMOVED, so an unknown MAC produces nothing.
                for (Pair<DataPathId, ArpEntry> removedEntry : arpDatabase.removeArps(macAddress)) {
                    entriesChanges++;
                    publisher.publishEvent(new ArpEvent(ArpEventType.REMOVED, removedEntry.getFirst(), removedEntry.getSecond()));
                }
            } finally {
                writeUnlock();
            }
        }
    }

    @Override
    public ArpDatabase getArpDatabase() {
        // Returns the live instance without locking. Reads through it, like get below, should be
        // bracketed by readLock and readUnlock, and the reference goes stale after a recalculation
        // swaps databases.
        return arpDatabase;
    }

    @Override
    public ArpEntry get(DataPathId dpid, MacAddress macAddress) {
        return arpDatabase.get(dpid, macAddress);
    }

    /**
     * Walks the tree breadth-first from the switch the address is attached to, producing one entry
     * per reachable switch. The first switch gets the given port, flagged true. Every other switch
     * gets, flagged false, its own end of the link through which it was first reached, which is
     * the port leading back toward the address. Example: a host on S1 port 3 with links S1:5–S2:7
     * and S2:8–S3:2 gives S1→3 (true), S2→7 and S3→2.
     */
    private Set<Pair<DataPathId, ArpEntry>> calculateArpEntriesForMacAddress(ClusteredTopology tree, DataPathId firstDpid, BigPortNumber port, MacAddress macAddress, IpAddress ipAddress) {
        Set<Pair<DataPathId, ArpEntry>> entries = new HashSet<>();

        if (tree == null) {
            LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "calculateArpEntriesForMacAddress {}: tree is null /2/", new Object[]{macAddress});
            return entries;
        }
        try {
            // An inactive attachment switch yields an empty set.
            if (topologyService.isSwitchActive(firstDpid)) {
                // BFS
                Queue<DataPathId> q = new LinkedList<>();
                ArpEntry firstArpEntry = new ArpEntry(macAddress, ipAddress, port, true);
                entries.add(Pair.valueOf(firstDpid, firstArpEntry));

                q.add(firstDpid);
                while (!q.isEmpty()) {
                    DataPathId dpid = q.poll();
                    // The Optional get on the cluster lookup throws if the switch is in no
                    // cluster; the catch below then returns the entries gathered so far.
                    for (TopologyLink link : tree.getClusterWithSwitch(new Switch(dpid)).get().getTopology().getLinks(dpid)) {
                        // The entries set doubles as the visited set. A link adds its first
                        // endpoint if unseen, otherwise its second if unseen, and nothing when
                        // both switches already have entries, so each switch is enqueued at most
                        // once.
                        if (!entriesHaveSwitch(entries, link.getFirstConnectionPoint().getDpid())) {
                            q.add(link.getFirstConnectionPoint().getDpid());
                            ArpEntry arpEntry = new ArpEntry(macAddress, ipAddress, link.getFirstConnectionPoint().getPort(), false);
                            entries.add(Pair.valueOf(link.getFirstConnectionPoint().getDpid(), arpEntry));
                        } else if (!entriesHaveSwitch(entries, link.getSecondConnectionPoint().getDpid())) {
                            q.add(link.getSecondConnectionPoint().getDpid());
                            ArpEntry arpEntry = new ArpEntry(macAddress, ipAddress, link.getSecondConnectionPoint().getPort(), false);
                            entries.add(Pair.valueOf(link.getSecondConnectionPoint().getDpid(), arpEntry));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Failures are logged and swallowed, so callers receive whatever partial set was built
            // and may store or publish it.
            LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "Exception during calculateArpEntriesForMacAddress [{}]", new Object[]{macAddress});
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * A linear scan over the entries, so the walk's cost grows quadratically with the number of
     * switches reached.
     */
    private boolean entriesHaveSwitch(Set<Pair<DataPathId, ArpEntry>> entries, DataPathId dpid) {
        for(Pair<DataPathId, ArpEntry> entry : entries) {
            if(entry.getFirst().equals(dpid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs at a fixed delay read from arpservice.watchdog.interval, first 20 seconds (20000 ms)
     * after startup. It only adds entries, and it publishes a MacAddressArpEvent for each host and
     * router it handles on every run.
     */
    @Scheduled(fixedDelayString = "${arpservice.watchdog.interval}", initialDelay = 20000L)
    @Override
    public void watchdog() {
        // Add all entries without removing current ones
        initializeHostsAndRouters();
    }

    @Override
    public String toString() {
        return "ArpServiceImpl{" +
                "arpDatabase=" + arpDatabase +
                '}';
    }

    @Override
    public String toStringHuman() {
        return "ArpServiceImpl:" + arpDatabase.toStringHuman();
    }

    @Override
    public void writeLock() {
        // Each lock call must be matched by its unlock in the same thread, normally in a finally
        // block; unlocking a lock that is not held throws IllegalMonitorStateException.
        readWriteLock.writeLock().lock();
    }

    @Override
    public void writeUnlock() {
        readWriteLock.writeLock().unlock();
    }

    @Override
    public void readLock() {
        // The read and write locks come from one ReentrantReadWriteLock, so readers wait while a
        // recalculation swaps databases and publishes events.
        readWriteLock.readLock().lock();
    }

    @Override
    public void readUnlock() {
        readWriteLock.readLock().unlock();
    }
}
