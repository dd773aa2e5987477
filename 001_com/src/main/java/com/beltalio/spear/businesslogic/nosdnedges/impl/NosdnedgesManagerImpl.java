/*
 * Keeps an in-memory set of nosdnedges in step with the network topology, and moves each
 * nosdnedge's active connection point between its connection points as they go down and come back.
 * Add, modify and remove change the repository while holding a lock on the repository object.
 * Outside that lock they refresh switch ports, collect link removals and re-additions into a
 * TopologyChanges, apply it in one call and then publish a NosdnedgeEvent. Failover has three
 * triggers: a scheduled poll, connection-point status events and direct link events. Each trigger
 * ends in modifyNosdnedge with a copy that carries the new active point.
 */
package com.beltalio.spear.businesslogic.nosdnedges.impl;

import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.hosts.api.HostsService;
import com.beltalio.spear.businesslogic.nosdnedges.api.NosdnedgesManager;
import com.beltalio.spear.businesslogic.nosdnedges.api.NosdnedgesRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologyElementsStatusService;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.topology.api.TopologySwitchesManager;
import com.beltalio.spear.businesslogic.topology.changes.api.TopologyChangesApplyerService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Nosdnedge;
import com.beltalio.spear.businesslogic.topology.model.TopologyChanges;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.NosdnedgeEntity;
import com.beltalio.spear.domain.event.ConnectionPointStatusChange;
import com.beltalio.spear.domain.event.DirectLinkEvent;
import com.beltalio.spear.domain.event.NosdnedgeEvent;
import com.beltalio.spear.domain.event.enums.NosdnedgeEventType;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;
import com.beltalio.spear.utils.SetUtils;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class NosdnedgesManagerImpl implements NosdnedgesManager {

    @Autowired
    private HostsService hostsService;

    @Autowired
    private TopologyService topologyService;

    @Autowired
    private TopologyChangesApplyerService topologyChangesApplyerService;

    @Autowired
    private TopologySwitchesManager topologySwitchesManager;

    @Autowired
    private TopologyElementsStatusService topologyElementsStatusService;

    @Autowired
    private NosdnedgesRepository nosdnedgesRepository;

    @Autowired
    private DatabaseService databaseService;

    @Autowired
    private HPAdapterService hpAdapterService;

    @Autowired
    private DatabaseLogger databaseLogger;

    @Autowired
    private ApplicationEventPublisher publisher;

    @Override
    public Nosdnedge getNosdnedge(String name) {
        return nosdnedgesRepository.getNosdnedgeByName(name);
    }

    @Override
    public Nosdnedge getNosdnedge(NosdnedgeEntity nosdnedgeEntity) {
        return nosdnedgesRepository.getNosdnedge(nosdnedgeEntity);
    }

    @Override
    public void addNosdnedge(Nosdnedge nosdnedge) {
        boolean added;
        // The repository set is a plain HashSet, so every change to it here is made under this
        // same lock, which runRefresh also holds. A null nosdnedge, or one the set already
        // contains, leaves added false, and nothing else happens.
        synchronized (nosdnedgesRepository) {
            added = nosdnedge != null && nosdnedgesRepository.addNosdnedge(nosdnedge);
        }
        if (added) {
            TopologyChanges topologyChanges = new TopologyChanges();
            // Collects the changes first, then applies them in one call: every stored link at one
            // of the edge's connection points is deleted and recorded as removed.
            removeLinksCollidingWithNosdnedgeCPs(nosdnedge, topologyChanges);
            topologyChangesApplyerService.applyTopologyChanges(topologyChanges);

            publisher.publishEvent(new NosdnedgeEvent(nosdnedge, NosdnedgeEventType.ADDED));
        }
    }

    @Override
    public void modifyNosdnedge(Nosdnedge nosdnedge, Nosdnedge oldNosdnedge) {
        if (nosdnedge == null || oldNosdnedge == null) {
            throw new IllegalArgumentException("None of nosdnedges can be null");
        }

        modifyNonNullNosdnedges(nosdnedge, oldNosdnedge);
    }

    private void modifyNonNullNosdnedges(Nosdnedge nosdnedge, Nosdnedge oldNosdnedge) {
        // The two checks and the swap share one lock, so another thread cannot insert the new
        // value between the check and the add.
        synchronized (nosdnedgesRepository) {
            if (!nosdnedgesRepository.hasNosdnedge(oldNosdnedge)) {
                throw new IllegalArgumentException("Old nosdnedge not found in repository");
            }

            // When new equals old, the duplicate check is skipped, since the old value is known to
            // be present.
            if (!nosdnedge.equals(oldNosdnedge) && nosdnedgesRepository.hasNosdnedge(nosdnedge)) {
                throw new IllegalArgumentException("New nosdnedge already exists in repository");
            }

            // Removal comes before the add so that, when the two are equal, the HashSet stores the
            // new object instead of refusing it as a duplicate and keeping the old one.
            nosdnedgesRepository.removeNosdnedge(oldNosdnedge);
            nosdnedgesRepository.addNosdnedge(nosdnedge);
        }

        TopologyChanges topologyChanges = new TopologyChanges();

        // Points the edge no longer has: old {A, B, C} and new {A, C} give {B}. When only the
        // active point changes, this set is empty and only the removal step below has an effect.
        Set<ConnectionPoint> oldConnectionPoints = SetUtils.difference(
                oldNosdnedge.getConnectionPoints(), nosdnedge.getConnectionPoints()
        );

        // Links reported by the adapter that touch a dropped point are queued as new links, so
        // applying the changes puts them back into the topology.
        for (TopologyLink topologyLink : hpAdapterService.getAllLinks()) {
            if (oldConnectionPoints.contains(topologyLink.getFirstConnectionPoint()) ||
                oldConnectionPoints.contains(topologyLink.getSecondConnectionPoint())) {
                topologyChanges.addNewLink(topologyLink);
            }
        }

        for (ConnectionPoint oldConnectionPoint : oldConnectionPoints) {
            topologySwitchesManager.refreshSwitchPorts(oldConnectionPoint.getDpid());
        }

        // Stored links at the points the edge still has are then deleted, the same as on add, and
        // go into the same change set.
        removeLinksCollidingWithNosdnedgeCPs(nosdnedge, topologyChanges);

        topologyChangesApplyerService.applyTopologyChanges(topologyChanges);

        publisher.publishEvent(new NosdnedgeEvent(nosdnedge, oldNosdnedge, NosdnedgeEventType.MODIFIED));
    }

    /**
     * For each point, the ports of its switch (found by dpid) are refreshed before the stored
     * links at that point are read. If a delete fails, it is logged and the link is still recorded
     * as removed, so the applied changes drop it either way.
     */
    private void removeLinksCollidingWithNosdnedgeCPs(Nosdnedge nosdnedge, TopologyChanges topologyChanges) {
        for (ConnectionPoint connectionPoint : nosdnedge.getConnectionPoints()) {
            topologySwitchesManager.refreshSwitchPorts(connectionPoint.getDpid());

            for (LinkEntity linkEntity : databaseService.findSwitchLinks(connectionPoint)) {
                try {
                    databaseService.delete(linkEntity);
                } catch (Exception e) {
                    LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, LogHelper.LogCode.NSDNX01, "removeLinksCollidingWithNosdnedgeCPs: {}", new Object[]{e});
                }
                topologyChanges.addRemovedLink(TopologyLink.create(linkEntity));
            }
        }
    }

    @Override
    public void removeNosdnedge(Nosdnedge nosdnedge) {
        boolean removed;
        synchronized (nosdnedgesRepository) {
            removed = nosdnedge != null && nosdnedgesRepository.removeNosdnedge(nosdnedge);
        }
        if (removed) {
            TopologyChanges topologyChanges = new TopologyChanges();

            // All of the removed edge's points count as dropped. Unlike add and modify, no links
            // are deleted, and adapter links at those points are added back.
            Set<ConnectionPoint> oldConnectionPoints = nosdnedge.getConnectionPoints();

            for (TopologyLink topologyLink : hpAdapterService.getAllLinks()) {
                if (oldConnectionPoints.contains(topologyLink.getFirstConnectionPoint()) ||
                    oldConnectionPoints.contains(topologyLink.getSecondConnectionPoint())) {
                    topologyChanges.addNewLink(topologyLink);
                }
            }

            for (ConnectionPoint oldConnectionPoint : oldConnectionPoints) {
                topologySwitchesManager.refreshSwitchPorts(oldConnectionPoint.getDpid());
            }

            topologyChangesApplyerService.applyTopologyChanges(topologyChanges);

            publisher.publishEvent(new NosdnedgeEvent(nosdnedge, NosdnedgeEventType.REMOVED));
        }
    }

    /**
     * Runs 1150 ms after each previous run ends, starting 10 s after startup. modifyNosdnedge,
     * reached through the handlers, takes the same lock again, which Java allows because monitors
     * are reentrant.
     */
    @Override
    @Scheduled(fixedDelay = 1150, initialDelay = 10000)
    public void runRefresh() {
        synchronized (nosdnedgesRepository) {
            Set<Nosdnedge> nosdnedges = nosdnedgesRepository.getNosdnedges();
            for (Nosdnedge nosdnedge : nosdnedges) {
                // Edge status was UP, but now it is down so we change active switch link
                boolean nosdnedgeIsActive = topologyService.isNosdnedgeActive(nosdnedge);

                ConnectionPoint activeConnectionPoint = nosdnedge.getActiveConnectionPoint();
                boolean activeConnectionPointIsUp = topologyService.isConnectionPointActive(activeConnectionPoint);

                // Fails over only when the active point is down while the edge as a whole is still
                // active.
                if (!activeConnectionPointIsUp && nosdnedgeIsActive) {
                    handleConnectionPointDown(activeConnectionPoint, nosdnedge);

                    // The handler goes through modifyNosdnedge, which removes and re-adds this
                    // nosdnedge in the set being iterated, so the pass stops here. At most one
                    // edge changes per run, and the others are checked on a later run.
                    return;
                }

                // Edge main switch link is up, so we need to switch back to main switch port
                ConnectionPoint mainConnectionPoint = nosdnedge.getMainConnectionPoint();
                boolean mainConnectionPointIsUp = topologyService.isConnectionPointActive(mainConnectionPoint);

                // Switches back only when the main point is up and is not already the active one.
                if (mainConnectionPointIsUp && !mainConnectionPoint.equals(activeConnectionPoint)) {
                    handleConnectionPointUp(mainConnectionPoint, nosdnedge);

                    // Switching back also swaps this nosdnedge in the set being iterated, so the
                    // pass ends here as well.
                    return;
                }
            }
        }
    }

    @EventListener
    @Order(2)
    public void onConnectionPointStatusChange(ConnectionPointStatusChange connectionPointStatusChange) {
        ConnectionPoint connectionPoint = connectionPointStatusChange.getConnectionPoint();
        // Only points that belong to some nosdnedge matter. Only a DOWN status is acted on; points
        // coming back up are handled through handleLinkEvent.
        Nosdnedge nosdnedge = nosdnedgesRepository.getNosdnedgeByConnectionPoint(connectionPoint);
        if (nosdnedge != null) {
            switch (connectionPointStatusChange.getStatus()) {
                case DOWN:
                    handleConnectionPointDown(connectionPoint, nosdnedge);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleConnectionPointUp(ConnectionPoint connectionPoint, Nosdnedge nosdnedge) {
        databaseLogger.warn("Connection point (%s) of nosdnedge %s got up",
                connectionPoint.toHumanString(), nosdnedge.getName()
        );

        ConnectionPoint mainConnectionPoint = nosdnedge.getMainConnectionPoint();

        // Only the main point coming back triggers a change. A backup point coming up leaves the
        // active point as it is.
        if (mainConnectionPoint.equals(connectionPoint)) {
            Nosdnedge updated = nosdnedge.copy();
            updated.setActiveConnectionPoint(mainConnectionPoint);
            nosdnedge.getActiveConnectionPoint();

            // The copy with the main point as active replaces the current object, which is passed
            // as the old value.
            modifyNosdnedge(updated, nosdnedge);

            databaseLogger.warn("Active connection point of nosdnedge %s changed " +
                            "back to main connection point (%s)",
                    nosdnedge.getName(), mainConnectionPoint.toHumanString()
            );

            publisher.publishEvent(new NosdnedgeEvent(nosdnedge, NosdnedgeEventType.LINK_CHANGED));
        }
    }

    private void handleConnectionPointDown(ConnectionPoint connectionPoint, Nosdnedge nosdnedge) {
        databaseLogger.warn("Connection point (%s) of nosdnedge %s got down",
                connectionPoint.toHumanString(), nosdnedge.getName()
        );

        // Acts only if the point that went down is the current active one; a backup going down
        // needs no switch.
        if (nosdnedge.getActiveConnectionPoint().equals(connectionPoint)) {
            // Takes the first point, in the iteration order of getConnectionPoints, that the
            // status service reports as active. This can be any point the edge has, not only the
            // main one. If none is up, the active point stays unchanged.
            Optional<ConnectionPoint> newActiveConnectionPoint = nosdnedge.getConnectionPoints().stream()
                    .filter(topologyElementsStatusService::isConnectionPointActive)
                    .findFirst();

            newActiveConnectionPoint.ifPresent(activeConnectionPoint -> {
                Nosdnedge updated = nosdnedge.copy();
                updated.setActiveConnectionPoint(activeConnectionPoint);
                modifyNosdnedge(updated, nosdnedge);

                databaseLogger.warn("Active connection point of nosdnedge %s changed to %s",
                        nosdnedge.getName(), activeConnectionPoint.toHumanString()
                );
                publisher.publishEvent(new NosdnedgeEvent(nosdnedge, NosdnedgeEventType.LINK_CHANGED));
            });
        }
    }

    @EventListener
    @Order(2)
    public void handleLinkEvent(DirectLinkEvent event) {
        // Events triggered by the controller are skipped.
        if (event.isTriggeredByController()) {
            return;
        }

        try {
            event.getTopologyLink();
            switch (event.getLinkEventType()) {
                case LINK_ADDED:
                    ConnectionPoint firstConnectionPoint = event.getTopologyLink().getFirstConnectionPoint();
                    ConnectionPoint secondConnectionPoint = event.getTopologyLink().getSecondConnectionPoint();

                    ConnectionPoint connectionPoint = firstConnectionPoint;
                    // The first endpoint is tried first. If no edge owns it, the second endpoint
                    // is tried, and that endpoint is then the one treated as up. For example, a
                    // link from switch port X to edge port Y where only Y belongs to an edge calls
                    // handleConnectionPointUp with Y.
                    Nosdnedge nosdnedge = nosdnedgesRepository.getNosdnedgeByConnectionPoint(firstConnectionPoint);
                    if (nosdnedge == null) {
                        nosdnedge = nosdnedgesRepository.getNosdnedgeByConnectionPoint(secondConnectionPoint);
                        connectionPoint = secondConnectionPoint;
                    }
                    if (nosdnedge != null) {
                        handleConnectionPointUp(connectionPoint, nosdnedge);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // When the debug-level call returns false, a warning with only the exception message
            // is written instead.
            if (!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.NSDNX02, "Exception in NosdnedgesManager -> handleLinkEvent {}, {}",
                    new Object[]{event.getLinkEventType(), e})) {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, LogHelper.LogCode.NSDNX03, "Exception in NosdnedgesManager -> handleLinkEvent {}, {}",
                        new Object[]{event.getLinkEventType(), e.getMessage()});
            }
        }
    }
}
