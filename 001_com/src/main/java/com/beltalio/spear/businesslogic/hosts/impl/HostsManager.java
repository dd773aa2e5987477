/*
 * Keeps the in-memory host table in HostsDatabase in step with stored HostEntity rows, settings
 * and topology events, and decides which connected hosts are implemented. Every host change goes
 * through updateHosts. It applies a HostsChanges to the selected hosts, publishes a
 * HostModifiedEvent for each one, writes stored fields back to the database and drops hosts that
 * are neither connected nor stored. When a change touches fields that decide admission, or
 * settings change limits or policies, refreshImplementations rebuilds the implemented set against
 * the global and per-port host limits, putting important hosts first, and then recomputes each
 * host's tree. The public entry points take the HostsDatabase write lock and release it in
 * finally, and the nested calls take the same lock again while it is held.
 */
package com.beltalio.spear.businesslogic.hosts.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.businesslogic.hosts.model.HostsCounts;
import com.beltalio.spear.businesslogic.networks.api.NetworksService;
import com.beltalio.spear.businesslogic.ports.api.PortsManager;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.annotation.AfterSpearStart;
import com.beltalio.spear.domain.entity.HostEntity;
import com.beltalio.spear.domain.entity.NetworkSettingsEntity;
import com.beltalio.spear.domain.entity.Settings;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.domain.event.HostEvent;
import com.beltalio.spear.domain.event.HostModifiedEvent;
import com.beltalio.spear.domain.event.NosdnedgeEvent;
import com.beltalio.spear.domain.event.PortHostLimitChangedEvent;
import com.beltalio.spear.domain.event.RouterEvent;
import com.beltalio.spear.domain.event.SettingsChangedEvent;
import com.beltalio.spear.domain.event.enums.HostEventType;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
public class HostsManager {

    private static final Logger log = LoggerFactory.getLogger(HostsManager.class);

    private final HostsDatabase hostsDatabase;
    private final HostChangesUtil hostChangesUtil;
    private final ApplicationEventPublisher publisher;
    private final PortsManager portsManager;
    private final SettingsService settingsService;
    private final DatabaseService databaseService;
    private final HostsLogger hostsLogger;

    /**
     * Injected through a setter rather than the constructor, unlike the other collaborators. It is
     * read only in refreshTreesWithoutLock, to map a host's IP address to a tree.
     */
    private NetworksService networksService;
    private final RoutersRepository routersRepository;

    @Autowired
    public HostsManager(HostsDatabase hostsDatabase, HostChangesUtil hostChangesUtil, ApplicationEventPublisher publisher,
                        SettingsService settingsService, DatabaseService databaseService, HostsLogger hostsLogger, PortsManager portsManager,
                        RoutersRepository routersRepository) {
        this.hostsDatabase = hostsDatabase;
        this.hostChangesUtil = hostChangesUtil;
        this.publisher = publisher;
        this.settingsService = settingsService;
        this.databaseService = databaseService;
        this.hostsLogger = hostsLogger;
        this.portsManager = portsManager;
        this.routersRepository = routersRepository;
    }

    @Autowired
    public void setNetworksService(NetworksService networksService) {
        this.networksService = networksService;
    }

    /**
     * Rebuilds the in-memory hosts from every stored HostEntity once Spear has started, at order 3
     * among the start hooks. Each entity becomes a HostsChanges marked as stored and is applied
     * through updateHosts, which takes the same write lock again inside this one.
     */
    @AfterSpearStart
    @Order(3)
    public void init() {
        hostsDatabase.writeLock();
        try {

        databaseService.getAll(HostEntity.class).forEach(hostEntity -> {
            // One HostsChanges per entity, keyed by its MAC. The connection point is set only when
            // the entity references a switch, so a host stored with no switch starts without a
            // location.
            HostsChanges hostsChanges = new HostsChanges(hostEntity.getMac());

            SwitchEntity switchEntity = hostEntity.getSwitchEntity();
            if (switchEntity != null) {
                DataPathId dataPathId = switchEntity.getDpid();
                BigPortNumber port = BigPortNumber.bpn(hostEntity.getPort());
                ConnectionPoint connectionPoint = new ConnectionPoint(dataPathId, port);
                hostsChanges.setConnectionPoint(connectionPoint);
            }

            hostsChanges.setName(hostEntity.getName());
            hostsChanges.setCustomName(hostEntity.getCustomName());
            hostsChanges.setImportant(hostEntity.isImportant());
            hostsChanges.setBanned(hostEntity.isBanned());
            hostsChanges.setWhitelist(hostEntity.isOnWhitelist());
            hostsChanges.setShowOnTopo(hostEntity.showOnTopo());
            hostsChanges.setAllowStaticIp(hostEntity.allowStaticIp());
            hostsChanges.setLastSeen(hostEntity.getLastSeen());

            hostsChanges.setDhcpIp(hostEntity.getDhcpIp());
            hostsChanges.setDhcpTimeout(hostEntity.getDhcpTimeout());
            // The DHCP date is cleared rather than restored, while the stored DHCP IP and timeout
            // are carried over.
            hostsChanges.setDhcpDate(null);

            // The current tree follows the same rule as refreshTreesWithoutLock, except that no IP
            // lookup is done. For example, with useIndicatedTree true and no indicated tree, or
            // with useIndicatedTree false, the host gets the main tree id, or 0 when no main tree
            // is configured.
            TreeEntity mainTree = settingsService.getNetworkSettings().getMainTree();
            long mainTreeId = (mainTree != null) ? mainTree.getId() : 0;
            hostsChanges.setUseIndicatedTree(hostEntity.getUseIndicatedTree());
            if (hostEntity.getUseIndicatedTree()) {
                if (hostEntity.getIndicatedTree() != null) {
                    hostsChanges.setIndicatedTree(hostEntity.getIndicatedTree().getId());
                    hostsChanges.setCurrentTree(hostEntity.getIndicatedTree().getId());
                } else {
                    hostsChanges.setCurrentTree(mainTreeId);
                }
            } else {
                hostsChanges.setIndicatedTree(null);
                hostsChanges.setCurrentTree(mainTreeId);
            }

            hostsChanges.setX(hostEntity.getX());
            hostsChanges.setY(hostEntity.getY());

            // Marking the change as stored keeps the host from being dropped by the cleanup at the
            // end of updateHosts, even though it is not connected yet.
            hostsChanges.setStoredInDatabase(true);

            updateHosts(hostsChanges);
        });

        } finally {
            hostsDatabase.writeUnlock();
        }
    }


    @EventListener
    public void handleSettingsChangedEvent(SettingsChangedEvent settingsChangedEvent) {
        Settings oldSettings = settingsChangedEvent.getOldSettings();
        Settings settings = settingsChangedEvent.getSettings();
        NetworkSettingsEntity oldNetworkSettings = settingsChangedEvent.getOldNetworkSettings();
        NetworkSettingsEntity networkSettings = settingsChangedEvent.getNetworkSettings();

        boolean hostsLimitChanged = oldNetworkSettings.getHostLimit() != networkSettings.getHostLimit();
        boolean hostsLimitPerPortChanged = oldNetworkSettings.getHostLimitPerPort() != networkSettings.getHostLimitPerPort();
        boolean denyStaticIpChanged = oldSettings.isDenyStaticIpActive() != settings.isDenyStaticIpActive();
        boolean whitelistingChanged = oldSettings.isHostWhitelistingActive() != settings.isHostWhitelistingActive();
        if (hostsLimitChanged || hostsLimitPerPortChanged || denyStaticIpChanged || whitelistingChanged) {
            hostsDatabase.writeLock();
            try {
                refreshImplementations();
            } finally {
                hostsDatabase.writeUnlock();
            }
        }

        // The tree refresh is independent of the implementation refresh above and takes its own
        // write lock through refreshTrees.
        boolean mainTreeChanged = oldNetworkSettings.getMainTree() != networkSettings.getMainTree();
        if (mainTreeChanged) {
            refreshTrees();
        }
    }

    @EventListener
    public void handlePortHostLimitChangedEvent(PortHostLimitChangedEvent portHostLimitChangedEvent) {
        hostsDatabase.writeLock();
        try {
            refreshImplementations();
        } finally {
            hostsDatabase.writeUnlock();
        }
    }

    @EventListener
    public void handleNosdnEdgeChangedEvent(NosdnedgeEvent nosdnedgeEvent) {
        ConnectionPoint oldConnectionPoint;
        ConnectionPoint newConnectionPoint;

        try {
            oldConnectionPoint = nosdnedgeEvent.getOldNosdnedge().getActiveConnectionPoint();
            newConnectionPoint = nosdnedgeEvent.getNosdnedge().getActiveConnectionPoint();
        } catch (Exception e) {
            LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, "Exception in handleNosdnEdgeChangedEvent {}", e);
            return;
        }

        changeConnectionPoint(oldConnectionPoint, newConnectionPoint);
    }

    @EventListener
    public void handleRouterChangedEvent(RouterEvent routerEvent) {
        ConnectionPoint oldConnectionPoint;
        ConnectionPoint newConnectionPoint;

        try {
            oldConnectionPoint = routerEvent.getOldRouter().getActiveConnectionPoint();
            newConnectionPoint = routerEvent.getRouter().getActiveConnectionPoint();
        } catch (Exception e) {
            LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, "Exception in handleRouterChangedEvent {}", e);
            return;
        }

        changeConnectionPoint(oldConnectionPoint, newConnectionPoint);
    }

    /**
     * Moves every host that is implemented on the old point to the new point in one HostsChanges,
     * and sets them as implemented. A null on either side, or an unchanged point, is a no-op, so
     * the lock is not taken.
     */
    private void changeConnectionPoint(ConnectionPoint oldConnectionPoint, ConnectionPoint newConnectionPoint) {
        if (oldConnectionPoint == null || newConnectionPoint == null) {
           return;
        }
        if (oldConnectionPoint.equals(newConnectionPoint)) {
            return;
        }

        hostsDatabase.writeLock();
        try {
            Collection<Host> hostsConnectedToConnectionPoint = hostsDatabase.getHostsImplementedOnConnectionPoint(oldConnectionPoint);
            List<MacAddress> macAddress = hostsConnectedToConnectionPoint.stream().map(Host::getMacAddress).collect(Collectors.toList());
            HostsChanges hostsChanges = new HostsChanges(macAddress);
            hostsChanges.setConnectionPoint(newConnectionPoint);
            hostsChanges.setImplemented(true);
            updateHosts(hostsChanges);
        } finally {
            hostsDatabase.writeUnlock();
        }
    }

    /**
     * Sets implemented to true directly through updateHosts for the hosts HostsDatabase reports as
     * probably connected. It does not go through shouldBeImplemented or the host limits here, and
     * implemented is not one of the fields that trigger refreshImplementations inside updateHosts.
     */
    public void implementHostsThatProbablyAreConnected() {
        hostsDatabase.writeLock();
        try {
            Collection<Host> hosts = hostsDatabase.getHostsThatProbablyAreConnected();
            List<MacAddress> macAddress = hosts.stream().map(Host::getMacAddress).collect(Collectors.toList());
            HostsChanges hostsChanges = new HostsChanges(macAddress);
            hostsChanges.setImplemented(true);
            updateHosts(hostsChanges);
        } finally {
            hostsDatabase.writeUnlock();
        }
    }

    /**
     * Same body as refreshTrees: recomputes trees under the write lock without touching
     * implementations.
     */
    public void refreshByRouters() {
        hostsDatabase.writeLock();
        try {
            refreshTreesWithoutLock();
        } finally {
            hostsDatabase.writeUnlock();
        }
    }

    /**
     * Stamps the current time on every host that is connected and not ARP-pending, then sends the
     * same set of MACs to the database in one bulk call. This bypasses updateHosts, so no
     * HostModifiedEvent is published. Both passes run under the write lock, so they select the
     * same hosts.
     */
    public void updateHostsLastSeen() {
        hostsDatabase.writeLock();
        try {
            Predicate<Host> connectedAndNotArpPending = h -> (h.isConnected() && !h.isArpPending());
            hostsDatabase.getHosts().stream()
                    .filter(connectedAndNotArpPending)
                    .forEach(host -> {
                        host.setLastSeen(new Date());
                    });

            Set<MacAddress> connectedMacAddresses = hostsDatabase.getHosts().stream()
                    .filter(connectedAndNotArpPending)
                    .map(Host::getMacAddress)
                    .collect(Collectors.toSet());

            databaseService.updateHostsLastSeen(connectedMacAddresses);
        } finally {
            hostsDatabase.writeUnlock();
        }
    }

    /**
     * Central mutation path. The targets are the hosts matching the change's predicate when it has
     * one, otherwise its explicit MAC list, and unknown MACs create new hosts. Each host gets only
     * the actual differences, an event, a database write and a log entry. After the loop,
     * implementations are rebuilt if any admission-related field changed, and transient hosts are
     * removed.
     */
    public void updateHosts(HostsChanges hostsChanges) {
        // An un-store (storedInDatabase explicitly set to false) also resets every stored
        // attribute to its default. The host then loses its name, flags, DHCP data, tree
        // preference and coordinates, not just its database row.
        if (hostsChanges.getStoredInDatabase().changed() && !hostsChanges.getStoredInDatabase().value()) {
            hostsChanges.setName(null);
            hostsChanges.setCustomName(null);
            hostsChanges.setImportant(false);
            hostsChanges.setBanned(false);
            hostsChanges.setWhitelist(false);
            hostsChanges.setShowOnTopo(false);
            hostsChanges.setAllowStaticIp(false);
            hostsChanges.setLastSeen(null);
            hostsChanges.setUseIndicatedTree(false);

            hostsChanges.setDhcpIp(null);
            hostsChanges.setDhcpTimeout(null);
            hostsChanges.setDhcpDate(null);

            hostsChanges.setX(0);
            hostsChanges.setY(0);
        }

        hostsDatabase.writeLock();
        try {
            boolean checkImplementations = false;

            List<MacAddress> hostsToUpdateMacAddresses;
            if (hostsChanges.getPredicate() != null) {
                // The predicate is evaluated against all current hosts. The parallel stream only
                // collects MACs, and the hosts are modified afterwards in the sequential loop
                // below.
                hostsToUpdateMacAddresses = hostsDatabase.getHosts().parallelStream()
                        .filter(hostsChanges.getPredicate())
                        .map(Host::getMacAddress)
                        .collect(Collectors.toList());
            } else {
                hostsToUpdateMacAddresses = hostsChanges.getMacAddresses();
            }

            for (MacAddress macAddress : hostsToUpdateMacAddresses) {
                Host host = hostsDatabase.getHostCreateIfAbsent(macAddress);
                // An un-store leaves a host that is not stored as it is.
                if (hostsChanges.getStoredInDatabase().changed() && !hostsChanges.getStoredInDatabase().value() && !host.isStoredInDatabase()) {
                    continue;
                }

                // The requested change is compared with the host to get actualChanges, which is
                // both applied and used below to decide what to persist and whether to rebuild
                // implementations.
                HostsChanges actualChanges = hostChangesUtil.getActualChanges(host, hostsChanges);
                hostChangesUtil.assignUpdate(host, actualChanges);

                publisher.publishEvent(new HostModifiedEvent(host, actualChanges));

                // The flag accumulates across all hosts, so refreshImplementations runs at most
                // once per call, even for a bulk change.
                checkImplementations = checkImplementations || actualChanges.getConnected().changed()
                        || actualChanges.getBanned().changed()
                        || actualChanges.getImportant().changed()
                        || actualChanges.getWhitelist().changed()
                        || actualChanges.getAllowStaticIp().changed()
                        || actualChanges.getHasIpFromDhcp().changed()
                        || actualChanges.getIndicatedTree().changed()
                        || actualChanges.getUseIndicatedTree().changed();

                // Runs after the in-memory update, because updateInDatabase reads the host's new
                // values to fill the entity and may set storedInDatabase to true.
                updateInDatabase(host, actualChanges);

                hostsLogger.logHostChanges(host, actualChanges);
            }

            if (checkImplementations) {
                refreshImplementations();
            }

            // drop hosts that are neither connected nor persisted
            hostsDatabase.getHosts().parallelStream()
                    .filter(host -> !host.isConnected() && !host.isStoredInDatabase())
                    .map(Host::getMacAddress)
                    .forEach(hostsDatabase::removeHost);

        } finally {
            hostsDatabase.writeUnlock();
        }
    }


    /**
     * Mirrors one host into the database. An un-store deletes the entity if one exists. Otherwise
     * the full host is written as a snapshot whenever any stored field changed, and the host is
     * then marked as stored, so changing a name or flag is enough to make a transient host stored.
     */
    private void updateInDatabase(Host host, HostsChanges actualChanges) {
        Runnable updateHosts = () -> {
            if (actualChanges.getStoredInDatabase().changed() && !actualChanges.getStoredInDatabase().value()) {
                HostEntity hostEntity = databaseService.findHostByMac(host.getMacAddress());
                if (hostEntity != null) {
                    databaseService.delete(hostEntity);
                }
            } else {
                // A connection point change alone counts only for hosts that are already stored.
                // Moving a transient host does not create a row, while any other listed field
                // change does.
                if (actualChanges.getConnectionPoint().changed() && host.isStoredInDatabase() || actualChanges.getName().changed()
                        || actualChanges.getCustomName().changed() || actualChanges.getImportant().changed()
                        || actualChanges.getBanned().changed() || actualChanges.getWhitelist().changed()
                        || actualChanges.getShowOnTopo().changed() || actualChanges.getAllowStaticIp().changed()
                        || actualChanges.getLastSeen().changed() || actualChanges.getIndicatedTree().changed()
                        || actualChanges.getUseIndicatedTree().changed() || actualChanges.getX().changed()
                        || actualChanges.getY().changed() || actualChanges.getDhcpTimeout().changed()
                        || actualChanges.getDhcpIp().changed() || actualChanges.getHasIpFromDhcp().changed()) {
                    boolean exists = true;
                    HostEntity hostEntity = databaseService.findHostByMac(host.getMacAddress());
                    if (hostEntity == null) {
                        hostEntity = new HostEntity();
                        exists = false;
                    }

                    hostEntity.setMac(host.getMacAddress());
                    // A host without a location is saved with no switch and port 0. When the
                    // switch for the dpid is looked up, the port is stored as its long value.
                    if (host.getConnectionPoint().isPresent()) {
                        ConnectionPoint connectionPoint = host.getConnectionPoint().get();
                        hostEntity.setSwitchEntity(databaseService.findSwitchByDpid(connectionPoint.getDpid()));
                        hostEntity.setPort(connectionPoint.getPort().toLong());
                    } else {
                        hostEntity.setSwitchEntity(null);
                        hostEntity.setPort(0);
                    }
                    hostEntity.setName(host.getName());
                    hostEntity.setCustomName(host.getCustomName());
                    hostEntity.setImportant(host.isImportant());
                    hostEntity.setBanned(host.isBanned());
                    hostEntity.setWhitelist(host.isWhitelist());
                    hostEntity.setShowOnTopo(host.isShowOnTopo());
                    hostEntity.setAllowStaticIp(host.isAllowStaticIp());
                    hostEntity.setLastSeen(host.getLastSeen());
                    hostEntity.setUseIndicatedTree(host.getUseIndicatedTree());

                    hostEntity.setDhcpIp(host.getDhcpIp());
                    if (!actualChanges.getDhcpIp().changed() && actualChanges.getHasIpFromDhcp().changed()
                            && actualChanges.getHasIpFromDhcp().value()) {
                        host.setDhcpIp(host.getIpAddress());
                        hostEntity.setDhcpIp(host.getIpAddress());
                    }
                    hostEntity.setDhcpTimeout(host.getDhcpTimeout());

                    // An indicated tree id of 0 is stored as no tree. Any other id is resolved to
                    // its TreeEntity before saving.
                    if (host.getIndicatedTree() == 0) {
                        hostEntity.setIndicatedTree(null);
                    } else {
                        TreeEntity treeEntity = databaseService.get(TreeEntity.class, host.getIndicatedTree());
                        hostEntity.setIndicatedTree(treeEntity);
                    }

                    hostEntity.setX(host.getX());
                    hostEntity.setY(host.getY());

                    if (exists) {
                        databaseService.update(hostEntity);
                    } else {
                        databaseService.save(hostEntity);
                    }

                    host.setStoredInDatabase(true);
                }
            }
        };

        Thread updateHostsThread = new Thread(updateHosts);
        // run() executes the runnable on the calling thread, so the database write finishes before
        // updateHosts moves on, still under the write lock.
        updateHostsThread.run();
    }

    /**
     * The order matters. Disallowed hosts are removed first, so the limit pass counts only
     * eligible ones. The limit pass fills or trims the set. The important-host pass then swaps
     * within the limits. Trees are recomputed last, over the final state. The monitor on this
     * object also keeps two refreshes from interleaving.
     */
    private void refreshImplementations() {
        synchronized (this) {
            unimplementHostsThatShouldNotBeImplemented();
            adjustImplementationsToHostsLimit();
            forceImportantHostsImplementation();

            refreshTreesWithoutLock();
        }
    }

    /**
     * Brings the implemented count toward the global limit and then enforces each port's limit.
     * The counts object is updated as hosts change, so later checks in the same pass see the new
     * totals.
     */
    private void adjustImplementationsToHostsLimit() {
        NetworkSettingsEntity networkSettings = settingsService.getNetworkSettings();

        int hostLimit = networkSettings.getHostLimit();

        Predicate<Host> shouldBeImplementedButNotImplemented = h -> shouldBeImplemented(h) && !h.isImplemented();
        Set<Host> hostsToBeImplemented = hostsDatabase.getHosts().parallelStream()
                .filter(shouldBeImplementedButNotImplemented)
                .collect(Collectors.toSet());

        HostsCounts implementedHostsCounts = hostsDatabase.getImplementedHostsCounts();

        // Important hosts sort before non-important ones. reversed() puts non-important hosts first.
        Comparator<Host> hostImportanceComparator = (h1, h2) -> h1.isImportant() == h2.isImportant() ? 0 : h1.isImportant() ? -1 : 1;

        // Under the limit, eligible hosts are admitted with important ones first, as long as their
        // port has room. For example, with limit 3 and one host implemented, candidates A
        // (important, port X with limit 1), B (port X) and C (port Y with limit 5) give: A is
        // admitted (total 2), B is skipped because X is full, C is admitted (total 3), and the
        // loop stops.
        if (implementedHostsCounts.getTotalHostsCount() < hostLimit) {
            List<Host> hostsToBeImplementedImportanceSorted = hostsToBeImplemented.parallelStream()
                    .sorted(hostImportanceComparator)
                    .collect(Collectors.toList());

            for (Host host : hostsToBeImplementedImportanceSorted) {
                ConnectionPoint connectionPoint = host.getConnectionPoint().get();
                if (implementedHostsCounts.getHostsCount(connectionPoint) < portsManager.getPortHostsLimit(connectionPoint.getDpid(), connectionPoint.getPort().toLong())) {
                    implementHost(host);
                    implementedHostsCounts.incrementHostsCount(connectionPoint);
                    if (implementedHostsCounts.getTotalHostsCount() >= hostLimit) {
                        break;
                    }
                }
            }
        } else if (implementedHostsCounts.getTotalHostsCount() > hostLimit) {
            List<Host> hostsImplementedImportanceSorted = hostsDatabase.getHosts().parallelStream()
                    .filter(Host::isImplemented)
                    .sorted(hostImportanceComparator.reversed())
                    .collect(Collectors.toList());

            for (Host host : hostsImplementedImportanceSorted) {
                unimplementHost(host);
                implementedHostsCounts.decrementHostsCount(host.getConnectionPoint().get());
                if (implementedHostsCounts.getTotalHostsCount() <= hostLimit) {
                    break;
                }
            }
        }

        // Per-port trim: on each port with more implemented hosts than its limit, the excess is
        // unimplemented, least important first. For example, 5 hosts on a port with limit 3 gives
        // diff 2, so two hosts are dropped.
        implementedHostsCounts.getHostsCountPerPort().forEach((connectionPoint, hostCount) -> {
            long portHostsLimit = portsManager.getPortHostsLimit(connectionPoint.getDpid(), connectionPoint.getPort().toLong());
            long diff = hostCount - portHostsLimit;

            if (diff > 0) {
                hostsDatabase.getHostsImplementedOnConnectionPoint(connectionPoint).stream()
                        .sorted(hostImportanceComparator.reversed())
                        .limit(diff)
                        .forEach(this::unimplementHost);
            }
        });
    }

    /**
     * Removes implementation from every implemented host that no longer passes
     * shouldBeImplemented, for example after it is banned or whitelisting is switched on. The set
     * is collected first and changed afterwards.
     */
    private void unimplementHostsThatShouldNotBeImplemented() {
        Predicate<Host> shouldNotBeImplementedButImplemented = h -> !shouldBeImplemented(h) && h.isImplemented();
        Set<Host> hostsToBeUnimplemented = hostsDatabase.getHosts().parallelStream()
                .filter(shouldNotBeImplementedButImplemented)
                .collect(Collectors.toSet());

        for (Host host : hostsToBeUnimplemented) {
            unimplementHost(host);
        }
    }

    /**
     * Lets eligible important hosts that are still waiting take slots from implemented
     * non-important hosts. The number of candidates is capped at the number of non-important
     * hosts, so each swap has a possible victim.
     */
    private void forceImportantHostsImplementation() {
        NetworkSettingsEntity networkSettings = settingsService.getNetworkSettings();

        int hostLimit = networkSettings.getHostLimit();

        Predicate<Host> shouldBeImplementedButNotImplementedAndImportant = h -> shouldBeImplemented(h) && !h.isImplemented() && h.isImportant();
        Predicate<Host> implementedAndNotImportant = h -> h.isImplemented() && !h.isImportant();

        List<Host> implementedAndNotImportantHosts = hostsDatabase.getHosts().parallelStream()
                .filter(implementedAndNotImportant)
                .collect(Collectors.toList());
        int sizeOfImplementedAndNotImportantHosts = implementedAndNotImportantHosts.size();

        List<Host> shouldBeImplementedButNotImplementedAndImportantHosts = hostsDatabase.getHosts().parallelStream()
                .filter(shouldBeImplementedButNotImplementedAndImportant)
                .limit(sizeOfImplementedAndNotImportantHosts)
                .collect(Collectors.toList());
        int sizeOfShouldBeImplementedButNotImplementedAndImportantHosts = shouldBeImplementedButNotImplementedAndImportantHosts.size();

        int numberToExchange = Math.min(sizeOfImplementedAndNotImportantHosts, sizeOfShouldBeImplementedButNotImplementedAndImportantHosts);

        // swap unimplemented important hosts with implemented non-important ones
        IntStream.range(0, numberToExchange).forEach(i -> {
            Host importantHost = shouldBeImplementedButNotImplementedAndImportantHosts.get(i);
            ConnectionPoint importantHostCp = importantHost.getConnectionPoint().get();

            long portHostsLimit = portsManager.getPortHostsLimit(importantHostCp.getDpid(), importantHostCp.getPort().toLong());

            // A port or global limit of 0 means no slot exists to swap into, so this important
            // host is left as it is.
            if (portHostsLimit == 0 || hostLimit == 0) {
                return;
            }

            Collection<Host> hostsImplementedOnConnectionPoint = hostsDatabase.getHostsImplementedOnConnectionPoint(importantHostCp);
            List<Host> hostsImplementedOnImportantHostCpButNotImportant = hostsImplementedOnConnectionPoint.stream()
                    .filter(host -> !host.isImportant())
                    .collect(Collectors.toList());
            if (portHostsLimit <= hostsImplementedOnConnectionPoint.size() && !hostsImplementedOnImportantHostCpButNotImportant.isEmpty()) {
                unimplementHost(hostsImplementedOnImportantHostCpButNotImportant.get(0));
                implementHost(importantHost);
            } else if (hostLimit <= hostsDatabase.getImplementedHostsCounts().getTotalHostsCount() && !implementedAndNotImportantHosts.isEmpty()) {
                unimplementHost(implementedAndNotImportantHosts.remove(0));
                implementHost(importantHost);
            }
        });
    }

    /**
     * Sets the host as implemented, publishes CHANGED_TO_IMPLEMENTED carrying host.copy() rather
     * than the live host, and logs the change. It is public, so callers outside
     * refreshImplementations can admit a host without the limit checks.
     */
    public void implementHost(Host host) {
        host.setImplemented(true);
        publisher.publishEvent(new HostEvent(HostEventType.CHANGED_TO_IMPLEMENTED, host.copy()));
        hostsLogger.logHostImplemented(host);
    }

    private void unimplementHost(Host host) {
        host.setImplemented(false);
        publisher.publishEvent(new HostEvent(HostEventType.CHANGED_TO_UNIMPLEMENTED, host.copy()));
        hostsLogger.logHostUnimplemented(host);
    }

    /**
     * A host is eligible only if it is connected, not banned, on the whitelist when whitelisting
     * is active, and, when static IPs are denied, either allowed a static IP or holding a DHCP
     * address. For example, with deny-static-IP on, a connected host that is not allowed a static
     * IP and has no DHCP IP is rejected.
     */
    private boolean shouldBeImplemented(Host host) {
        Settings spearSettings = settingsService.getSpearSettings();
        boolean denyStaticIpActive = spearSettings.isDenyStaticIpActive();
        boolean hostWhitelistingActive = settingsService.getSpearSettings().isHostWhitelistingActive();

        if (!host.isConnected()) {
            return false;
        }
        if (host.isBanned()) {
            return false;
        }
        if (hostWhitelistingActive && !host.isWhitelist()) {
            return false;
        }
        if (denyStaticIpActive && !host.isAllowStaticIp() && !host.hasIpFromDhcp()) {
            return false;
        }

        return true;
    }

    /**
     * Sets the current tree, publishes TREE_CHANGED with a copy taken after the update, and logs
     * it.
     */
    private void setHostTree(Host host, long id) {
        host.setCurrentTree(id);
        Host hostCopy = host.copy();
        publisher.publishEvent(new HostEvent(HostEventType.TREE_CHANGED, hostCopy));
        hostsLogger.logHostTreeChanged(host);
    }

    private void refreshTreesWithoutLock() {
        // An AtomicLong lets the lambda below read a value that was assigned inside try/catch,
        // because a captured local must be effectively final. Any failure to read the main tree,
        // such as none being configured, falls back to id 0.
        AtomicLong mainTreeId = new AtomicLong(0);

        try {
            mainTreeId.set(settingsService.getNetworkSettings().getMainTree().getId());
        } catch (Exception e) {
            LogHelper.log("Exception in refreshTreesWithoutLock. " +
                    "mainTree set to 0");
            mainTreeId.set(0);
        }

        hostsDatabase.getHosts().forEach(host -> {
            Long treeId = mainTreeId.get();

            // A host that uses an indicated tree takes that tree, or the main tree when none is
            // indicated. Otherwise the tree comes from the host's IP through NetworksService. An
            // event is published only when the resolved id differs from the current one, or when
            // there is no current tree yet.
            if (host.getUseIndicatedTree()) {
                if (host.getIndicatedTree() != null) {
                    treeId = host.getIndicatedTree();
                }
            } else {
                treeId = networksService.getTreeForIp(host.getIpAddress());
            }

            if (host.getCurrentTree() == null || !host.getCurrentTree().equals(treeId)) {
                setHostTree(host, treeId);
            }
        });
    }

    /**
     * Locked entry point for recomputing trees alone, used when the main tree setting changes.
     */
    public void refreshTrees() {
        hostsDatabase.writeLock();

        try {
            refreshTreesWithoutLock();
        } finally {
            hostsDatabase.writeUnlock();
        }
    }

}
