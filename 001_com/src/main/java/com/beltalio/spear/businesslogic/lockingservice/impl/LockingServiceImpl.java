/*
 * Keeps two network-wide traffic locks and a set of per-switch and per-port change locks, each
 * realized as flows installed or removed through FlowService. The hard lock puts a hard-lock flow
 * on every data path id the adapter reports. The looping lock puts an upgrade-lock flow on each
 * connection point that is not on the main tree, an active nosdnedge or an active router. Both
 * flags are saved to settings and restored at construction, and tree changes and READY switch
 * events recompute the looping lock while it is on. Controller-triggered switch events add or
 * remove switch change locks, and a scheduled task lifts port change locks.
 */
package com.beltalio.spear.businesslogic.lockingservice.impl;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.flow.api.FlowService;
import com.beltalio.spear.businesslogic.lockingservice.api.LockingService;
import com.beltalio.spear.businesslogic.nosdnedges.api.NosdnedgesRepository;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.businesslogic.trees.api.TreesService;
import com.beltalio.spear.domain.annotation.AfterSpearStart;
import com.beltalio.spear.domain.annotation.BeforeDisable;
import com.beltalio.spear.domain.annotation.BeforeUninstall;
import com.beltalio.spear.domain.annotation.BeforeUpgrade;
import com.beltalio.spear.domain.entity.NetworkSettingsEntity;
import com.beltalio.spear.domain.entity.Settings;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.domain.event.DirectLinkEvent;
import com.beltalio.spear.domain.event.DirectSwitchEvent;
import com.beltalio.spear.domain.event.TreesChangedEvent;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class LockingServiceImpl implements LockingService {
    private Set<DataPathId> changesLockedSwitches = ConcurrentHashMap.newKeySet();
    /**
     * Links whose two ports carry change-lock flows; changesUnlockLink removes entries while
     * removeChangesLocks iterates this set, which a concurrent key set allows without
     * ConcurrentModificationException.
     */
    private Set<TopologyLink> changesLockedLinks = ConcurrentHashMap.newKeySet();


    private final FlowService flowService;
    private final HPAdapterService hpAdapterService;
    private final SettingsService settingsService;
    private final DatabaseLogger databaseLogger;
    private final TopologyService topologyService;
    private final RoutersRepository routersRepository;
    private final NosdnedgesRepository nosdnedgesRepository;
    /**
     * In-memory copies of the lock state, set alongside the saved settings flag by the lock and
     * unlock methods and read by the event handlers to decide what to reapply.
     */
    private boolean hardLocked;
    private boolean loopingLocked;

    private final TreesService treesService;

    @Autowired
    public LockingServiceImpl(FlowService flowService, HPAdapterService hpAdapterService,
                              SettingsService settingsService, DatabaseLogger databaseLogger, TopologyService topologyService,
                              RoutersRepository routersRepository, NosdnedgesRepository nosdnedgesRepository,
                              TreesService treesService) {
        this.flowService = flowService;
        this.hpAdapterService = hpAdapterService;
        this.settingsService = settingsService;
        this.databaseLogger = databaseLogger;
        this.topologyService = topologyService;
        this.routersRepository = routersRepository;
        this.nosdnedgesRepository = nosdnedgesRepository;
        this.treesService = treesService;
    }

    /**
     * Installs the upgrade-lock flows between two 2-second pauses; unlike loopingLockSwitches it
     * leaves loopingLocked and the saved setting unchanged, and an interrupted sleep is ignored so
     * the block is still applied.
     */
    @BeforeUpgrade
    @Order(2)
    public void beforeUpgrade() {
        try {
            TimeUnit.SECONDS.sleep(2);
        } catch (InterruptedException e) {
            // Nothing to do, we should block traffic even after InterruptedException
        }
        upgradeLockAllSwitches();
        try {
            TimeUnit.SECONDS.sleep(2);
        } catch (InterruptedException e) {
            // Nothing to do, we should block traffic even after InterruptedException
        }
        databaseLogger.info("Block traffic on looping ports before upgrading Beltalio Spear");
    }

    @AfterSpearStart
    @Order(2)
    public void afterSpearStart() {
    }

    /**
     * Restores saved state at bean creation: each flag found on re-runs its lock method, which
     * reinstalls the flows and writes the same flag back to settings.
     */
    @PostConstruct
    public void init() {
        if (settingsService.getNetworkSettings().isBlockTraffic()) {
            hardLockSwitches();
        }
        if (settingsService.getSpearSettings().isLoopingLockActive()) {
            loopingLockSwitches();
        }
    }

    @PreDestroy
    public void destroy() {
    }

    /**
     * Only pauses for 2 seconds; no lock flows are removed here, unlike beforeUninstall.
     */
    @BeforeDisable
    @Order(2)
    public void beforeDisable() {
        try {
            TimeUnit.SECONDS.sleep(2);
        } catch (InterruptedException e) {
            // Nothing to do, we should continue even after InterruptedException
        }
    }

    @BeforeUninstall
    @Order(2)
    public void beforeUninstall() {
        // Removes the flows of both lock kinds and saves both flags as false.
        hardUnlockSwitches();
        loopingUnlockSwitches();
    }

    @Override
    public boolean isHardLocked() {
        return hardLocked;
    }

    @Override
    public void hardLockSwitches() {
        // Only data path ids reported at call time get the flow; a switch that turns READY later
        // gets it from handleSwitchEvent.
        for (DataPathId dataPathId : hpAdapterService.getAllDataPathIds()) {
            flowService.addHardLockFlow(dataPathId);
        }
        // The flag and setting change only after every flow was added, so an exception from
        // flowService leaves both as they were.
        hardLocked = true;
        saveHardLockSettings(true);
        databaseLogger.info("Block traffic on all switches: ON");
    }

    @Override
    public void hardUnlockSwitches() {
        // Removes the hard-lock flow from each currently reported data path id; upgrade and change
        // locks stay in place.
        for (DataPathId dataPathId : hpAdapterService.getAllDataPathIds()) {
            flowService.removeHardLockFlow(dataPathId);
        }
        hardLocked = false;
        saveHardLockSettings(false);
        databaseLogger.info("Block traffic on all switches: OFF");
    }

    @Override
    public boolean isLoopingLocked() {
        return loopingLocked;
    }

    @Override
    public void loopingLockSwitches() {
        // Clearing existing upgrade-lock flows first keeps ports that have since joined the tree
        // or infrastructure from staying blocked by an earlier computation.
        upgradeUnlockAllSwitches();
        upgradeLockAllSwitches();
        loopingLocked = true;
        saveLoopingLockSettings(true);
        databaseLogger.info("Looping Lock: ON");
    }

    @Override
    public void loopingUnlockSwitches() {
        // Only upgrade-lock flows are removed; hard locks and change locks are untouched.
        upgradeUnlockAllSwitches();
        loopingLocked = false;
        saveLoopingLockSettings(false);
        databaseLogger.info("Looping Lock: OFF");
    }

    /**
     * Blocks every topology connection point except accepted ones; for example, with points A, B,
     * C and D, main tree points A and B and an active router point C, only D gets an upgrade-lock
     * flow.
     */
    private void upgradeLockAllSwitches() {
        // Synchronizing on the service instance, as the other upgrade-lock methods do, keeps a
        // lock and an unlock from different threads from interleaving their flow changes.
        synchronized (this) {
            Set<ConnectionPoint> lockConnectionPoints = topologyService.getAllConnectionPoints();
            TreeEntity treeEntity = settingsService.getNetworkSettings().getMainTree();
            Set<ConnectionPoint> acceptConnectionPoints = treesService
                    .getTreeConnectionPoints(treeEntity == null ? 0L : treeEntity.getId());
            Set<ConnectionPoint> nosdnedgesActiveConnectionPoints = topologyService.getNosdnedgesActiveConnectionPoints();
            Set<ConnectionPoint> routersActiveConnectionPoints = topologyService.getRoutersActiveConnectionPoints();
            acceptConnectionPoints.addAll(nosdnedgesActiveConnectionPoints);
            acceptConnectionPoints.addAll(routersActiveConnectionPoints);
            lockConnectionPoints.removeAll(acceptConnectionPoints);
            // Each remaining point gets its own flow keyed by switch and port.
            lockConnectionPoints
                    .forEach(cp -> flowService.addUpgradeLockFlow(cp.getDpid(), cp.getPort()));
        }
    }

    private void upgradeUnlockAllSwitches() {
        synchronized (this) {
            for (DataPathId dataPathId : hpAdapterService.getAllDataPathIds()) {
                // Removal is per data path id, so it clears upgrade-lock flows of whole switches
                // rather than of single ports.
                flowService.removeUpgradeLockFlow(dataPathId);
            }
        }
    }

    private void refreshUpgradeLockAllSwitches() {
        // Unlock and lock run under one monitor hold; Java monitors are reentrant, so the nested
        // synchronized blocks do not deadlock, and no other upgrade-lock call can run between the
        // two steps.
        synchronized (this) {
            upgradeUnlockAllSwitches();
            upgradeLockAllSwitches();
        }
    }

    private void saveHardLockSettings(boolean active) {
        // Read-modify-write of the network settings entity for the block-traffic flag.
        NetworkSettingsEntity networkSettings = settingsService.getNetworkSettings();
        networkSettings.setBlockTraffic(active);
        settingsService.updateNetworkSettings(networkSettings);
    }

    private void saveLoopingLockSettings(boolean active) {
        // Same read-modify-write on the Spear settings for the looping-lock flag.
        Settings settings = settingsService.getSpearSettings();
        settings.setLoopingLockActive(active);
        settingsService.updateSpearSettings(settings);
    }

    // ****************************
    //         Spear Events
    // ****************************

    @EventListener
    @Order(3)
    public void handleTreesChangedEvent(TreesChangedEvent treesChangedEvent) {
        // Tree changes alter the accepted connection points, so the blocked ports are recomputed,
        // but only while the looping lock is on.
        if (isLoopingLocked()) {
            refreshUpgradeLockAllSwitches();
            databaseLogger.info("Looping Lock: REFRESHING (tree was changed)");
        }
    }

    // ****************************
    //         Direct Events
    // ****************************

    @EventListener
    @Order(2)
    public void handleSwitchEvent(DirectSwitchEvent event) {

        DataPathId dataPathId = event.getDataPathId();

        switch (event.getSwitchEventType()) {

            case READY:
                // A ready switch gets the hard-lock flow directly, while the looping lock is
                // recomputed across the network because the new switch adds connection points;
                // both happen whether or not the event came from the controller.
                if (isHardLocked()) {
                    flowService.addHardLockFlow(dataPathId);
                }
                if (isLoopingLocked()) {
                    refreshUpgradeLockAllSwitches();
                    databaseLogger.info("Looping Lock: REFRESHING (switch is READY)");
                }

                if (!event.isTriggeredByController()) {
                    // Only react at switch events triggered by Controller
                    return;
                }

                // The change lock is added only while network settings are active; DISCONNECTED
                // below removes it whatever that setting is.
                if (settingsService.getNetworkSettings().isActive()) {
                    changesLockSwitch(dataPathId);
                }
                break;

            case CONNECTED:
                if (!event.isTriggeredByController()) {
                    // Only react at switch events triggered by Controller
                    return;
                }

                if (settingsService.getNetworkSettings().isActive()) {
                    changesLockSwitch(dataPathId);
                }
                break;

            case DISCONNECTED:
                if (!event.isTriggeredByController()) {
                    // Only react at switch events triggered by Controller
                    return;
                }

                // Removes the switch change-lock flow added on READY or CONNECTED.
                changesUnlockSwitch(dataPathId);
                break;

            default:
                break;
        }

    }

    private void changesLockSwitch(DataPathId dataPathId) {
        flowService.addChangesSwitchLockFlow(dataPathId);
    }

    private void changesUnlockSwitch(DataPathId dataPathId) {
        flowService.removeChangesSwitchLockFlow(dataPathId);
    }

    @EventListener
    public void handleLinkEvent(DirectLinkEvent event) {
    }

    /**
     * Blocks both ends of the link and records it so removeChangesLocks can find and lift it
     * later.
     */
    private void changesLockLink(TopologyLink topologyLink) {
        ConnectionPoint firstCp = topologyLink.getFirstConnectionPoint();
        ConnectionPoint secondCp = topologyLink.getSecondConnectionPoint();
        flowService.addChangesPortLockFlow(firstCp.getDpid(), firstCp.getPort());
        flowService.addChangesPortLockFlow(secondCp.getDpid(), secondCp.getPort());
        changesLockedLinks.add(topologyLink);
    }

    /**
     * Reverse of changesLockLink; the remove calls go to flowService even when the link was not
     * recorded.
     */
    private void changesUnlockLink(TopologyLink topologyLink) {
        ConnectionPoint firstCp = topologyLink.getFirstConnectionPoint();
        ConnectionPoint secondCp = topologyLink.getSecondConnectionPoint();
        flowService.removeChangesPortLockFlow(firstCp.getDpid(), firstCp.getPort());
        flowService.removeChangesPortLockFlow(secondCp.getDpid(), secondCp.getPort());
        changesLockedLinks.remove(topologyLink);
    }

    /**
     * Runs 2 seconds after the previous run finishes and lifts change locks in two passes.
     */
    @Scheduled(fixedDelay = 2000)
    public void removeChangesLocks() {
        // First, remove the changes locks of links present in the topology
        topologyService.getAllLinks().forEach(link -> {
            // Matching relies on TopologyLink equality, so a recorded link is unlocked only when a
            // topology link equals it.
            if (changesLockedLinks.contains(link)) {
                changesUnlockLink(link);
            }
        });
        // Then remove the changes locks which are Spear infrastructure
        Set<ConnectionPoint> routersConnectionPoints = routersRepository.getRouters().stream()
                .flatMap(router -> router.getConnectionPoints().stream()).collect(Collectors.toSet());
        Set<ConnectionPoint> nosdnedgesConnectionPoints = nosdnedgesRepository.getNosdnedges().stream()
                .flatMap(nosdnedge -> nosdnedge.getConnectionPoints().stream()).collect(Collectors.toSet());
        // A recorded link is unlocked if either end is a router or nosdnedge connection point,
        // e.g. a link whose second end is a router port is unlocked even though its first end is
        // not.
        changesLockedLinks.forEach(topologyLink -> {
            if (routersConnectionPoints.contains(topologyLink.getFirstConnectionPoint()) ||
                    routersConnectionPoints.contains(topologyLink.getSecondConnectionPoint()) ||
                    nosdnedgesConnectionPoints.contains(topologyLink.getFirstConnectionPoint()) ||
                    nosdnedgesConnectionPoints.contains(topologyLink.getSecondConnectionPoint())
                    ) {
                changesUnlockLink(topologyLink);
            }
        });
    }

}
