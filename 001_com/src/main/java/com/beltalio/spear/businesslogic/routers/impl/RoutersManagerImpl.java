package com.beltalio.spear.businesslogic.routers.impl;

import com.hp.util.ip.MacAddress;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.routers.api.RoutersManager;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologyElementsStatusService;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.topology.api.TopologySwitchesManager;
import com.beltalio.spear.businesslogic.topology.changes.api.TopologyChangesApplyerService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.businesslogic.topology.model.TopologyChanges;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.event.ConnectionPointStatusChange;
import com.beltalio.spear.domain.event.DirectLinkEvent;
import com.beltalio.spear.domain.event.RouterEvent;
import com.beltalio.spear.domain.event.enums.RouterEventType;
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

/**
 * Router counterpart of NosdnedgesManagerImpl: keeps the router repository, the stored links and
 * the switch ports consistent, and fails a router over between its connection points.
 */
@Service
public class RoutersManagerImpl implements RoutersManager {

    @Autowired
    private TopologyService topologyService;

    @Autowired
    private TopologyChangesApplyerService topologyChangesApplyerService;

    @Autowired
    private TopologySwitchesManager topologySwitchesManager;

    @Autowired
    private TopologyElementsStatusService topologyElementsStatusService;

    @Autowired
    private RoutersRepository routersRepository;

    @Autowired
    private DatabaseService databaseService;

    @Autowired
    private HPAdapterService hpAdapterService;

    @Autowired
    private DatabaseLogger databaseLogger;

    @Autowired
    private ApplicationEventPublisher publisher;

    @Override
    public Router getRouter(MacAddress macAddress) {
        return routersRepository.getRouterByMacAddress(macAddress);
    }

    @Override
    public void addRouter(Router router) {
        boolean added;
        synchronized (routersRepository) {
            // An equal router (same MAC) already present makes this a no-op with no event.
            added = router != null && routersRepository.addRouter(router);
        }
        if (added) {
            TopologyChanges topologyChanges = new TopologyChanges();
            // Router ports never carry inter-switch links: links stored on its connection points
            // are deleted and reported as removed.
            removeLinksCollidingWithRouterCPs(router, topologyChanges);
            topologyChangesApplyerService.applyTopologyChanges(topologyChanges);

            publisher.publishEvent(new RouterEvent(router, RouterEventType.ADDED));
        }
    }

    @Override
    public void modifyRouter(Router router, Router oldRouter) {
        if (router == null || oldRouter == null) {
            throw new IllegalArgumentException("None of routers can be null");
        }

        synchronized (routersRepository) {
            if (!routersRepository.hasRouter(oldRouter)) {
                throw new IllegalArgumentException("Old router not found in repository");
            }

            // An equal new value is allowed (same MAC), which is how the active connection point is
            // switched in place.
            if (!router.equals(oldRouter) && routersRepository.hasRouter(router)) {
                throw new IllegalArgumentException("New router already exists in repository");
            }

            // Removing before adding matters when both values are equal.
            routersRepository.removeRouter(oldRouter);
            routersRepository.addRouter(router);
        }

        TopologyChanges topologyChanges = new TopologyChanges();

        // Points the old router had and the new one lacks get their adapter links back.
        Set<ConnectionPoint> oldConnectionPoints = SetUtils.difference(
                oldRouter.getConnectionPoints(), router.getConnectionPoints()
        );

        addAdapterLinksOnConnectionPoints(oldConnectionPoints, topologyChanges);

        removeLinksCollidingWithRouterCPs(router, topologyChanges);

        topologyChangesApplyerService.applyTopologyChanges(topologyChanges);

        publisher.publishEvent(new RouterEvent(router, oldRouter, RouterEventType.MODIFIED));
    }

    @Override
    public void removeRouter(Router router) {
        boolean removed;
        synchronized (routersRepository) {
            removed = router != null && routersRepository.removeRouter(router);
        }
        if (removed) {
            TopologyChanges topologyChanges = new TopologyChanges();

            // Every connection point of the removed router is released.
            addAdapterLinksOnConnectionPoints(router.getConnectionPoints(), topologyChanges);

            topologyChangesApplyerService.applyTopologyChanges(topologyChanges);

            publisher.publishEvent(new RouterEvent(router, RouterEventType.REMOVED));
        }
    }

    @Override
    public void removeTree(Long treeId) {
        for (RouterEntity routerEntity : databaseService.getAll(RouterEntity.class)) {
            if (routerEntity.getIndicatedTree() != null && routerEntity.getIndicatedTree().getId().equals(treeId)) {
                routerEntity.setUseIndicatedTree(false);
                routerEntity.setIndicatedTree(null);
                databaseService.update(routerEntity);

                Router router = routersRepository.getRouterByMacAddress(routerEntity.getMacAddress());
                if (router != null) {
                    Router updated = router.copy();
                    updated.setUseIndicatedTree(false);
                    updated.setIndicatedTree(0L);
                    modifyRouter(updated, router);
                }
            }
        }
    }

    /**
     * Links the adapter reports on the given points come back as new links, and the switches of
     * those points get their ports refreshed.
     */
    private void addAdapterLinksOnConnectionPoints(Set<ConnectionPoint> connectionPoints, TopologyChanges topologyChanges) {
        for (TopologyLink topologyLink : hpAdapterService.getAllLinks()) {
            if (connectionPoints.contains(topologyLink.getFirstConnectionPoint()) ||
                connectionPoints.contains(topologyLink.getSecondConnectionPoint())) {
                topologyChanges.addNewLink(topologyLink);
            }
        }

        for (ConnectionPoint connectionPoint : connectionPoints) {
            topologySwitchesManager.refreshSwitchPorts(connectionPoint.getDpid());
        }
    }

    /**
     * A failed database delete is only logged. The link is still added to the removed list, so the
     * topology drops it either way.
     */
    private void removeLinksCollidingWithRouterCPs(Router router, TopologyChanges topologyChanges) {
        for (ConnectionPoint connectionPoint : router.getConnectionPoints()) {
            topologySwitchesManager.refreshSwitchPorts(connectionPoint.getDpid());

            for (LinkEntity linkEntity : databaseService.findSwitchLinks(connectionPoint)) {
                try {
                    databaseService.delete(linkEntity);
                } catch (Exception e) {
                    LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, LogHelper.LogCode.RMX01, "removeLinksCollidingWithRouterCPs: {}", new Object[]{e});
                }
                topologyChanges.addRemovedLink(TopologyLink.create(linkEntity));
            }
        }
    }

    @Scheduled(fixedDelay = 1150, initialDelay = 10000)
    public void runRefresh() {
        synchronized (routersRepository) {
            for (Router router : routersRepository.getRouters()) {
                ConnectionPoint mainConnectionPoint = router.getMainConnectionPoint();
                ConnectionPoint activeConnectionPoint = router.getActiveConnectionPoint();
                // A router without a main link has no point to fail over from or back to.
                if (mainConnectionPoint == null || activeConnectionPoint == null) {
                    continue;
                }

                // Router status was UP, but its active point is down, so the active point changes.
                boolean routerIsActive = topologyService.isRouterActive(router);
                boolean activeConnectionPointIsUp = topologyService.isConnectionPointActive(activeConnectionPoint);

                if (!activeConnectionPointIsUp && routerIsActive) {
                    handleConnectionPointDown(activeConnectionPoint, router);

                    // Failing over swaps this router in the set being iterated, so the pass ends
                    // here. Remaining routers wait for the next run.
                    return;
                }

                // The main point is up again and not the active one: switch back to it.
                boolean mainConnectionPointIsUp = topologyService.isConnectionPointActive(mainConnectionPoint);

                if (mainConnectionPointIsUp && !mainConnectionPoint.equals(activeConnectionPoint)) {
                    handleConnectionPointUp(mainConnectionPoint, router);
                    return;
                }
            }
        }
    }

    @EventListener
    @Order(2)
    public void onConnectionPointStatusChange(ConnectionPointStatusChange connectionPointStatusChange) {
        ConnectionPoint connectionPoint = connectionPointStatusChange.getConnectionPoint();
        // Points that belong to no router are ignored. Only DOWN triggers a failover.
        Router router = routersRepository.getRouterByConnectionPoint(connectionPoint);
        if (router != null) {
            switch (connectionPointStatusChange.getStatus()) {
                case DOWN:
                    synchronized (routersRepository) {
                        handleConnectionPointDown(connectionPoint, router);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void handleConnectionPointUp(ConnectionPoint connectionPoint, Router router) {
        databaseLogger.warn("Connection point (%s) of router %s got up",
                connectionPoint.toHumanString(), router.getName()
        );

        ConnectionPoint mainConnectionPoint = router.getMainConnectionPoint();

        // Only the main connection point coming up causes a change, and only when it is not
        // already the active one.
        if (mainConnectionPoint != null && mainConnectionPoint.equals(connectionPoint)
                && !mainConnectionPoint.equals(router.getActiveConnectionPoint())) {
            Router updated = router.copy();
            updated.setActiveConnectionPoint(mainConnectionPoint);

            modifyRouter(updated, router);

            databaseLogger.warn("Active connection point of router %s changed " +
                            "back to main connection point (%s)",
                    router.getName(), mainConnectionPoint.toHumanString()
            );
        }
    }

    private void handleConnectionPointDown(ConnectionPoint connectionPoint, Router router) {
        databaseLogger.warn("Connection point (%s) of router %s got down",
                connectionPoint.toHumanString(), router.getName()
        );

        // A point going down matters only while it is the active one.
        if (connectionPoint.equals(router.getActiveConnectionPoint())) {
            // The first point the status service reports as active wins, in the set's iteration
            // order. If none is active, the router keeps its current active point.
            Optional<ConnectionPoint> newActiveConnectionPoint = router.getConnectionPoints().stream()
                    .filter(topologyElementsStatusService::isConnectionPointActive)
                    .findFirst();

            newActiveConnectionPoint.ifPresent(activeConnectionPoint -> {
                Router updated = router.copy();
                updated.setActiveConnectionPoint(activeConnectionPoint);
                modifyRouter(updated, router);

                databaseLogger.warn("Active connection point of router %s changed to %s",
                        router.getName(), activeConnectionPoint.toHumanString()
                );
            });
        }
    }

    @EventListener
    @Order(2)
    public void handleLinkEvent(DirectLinkEvent event) {
        // Link events raised by the controller itself are skipped; only LINK_ADDED is acted on.
        if (event.isTriggeredByController()) {
            return;
        }

        try {
            switch (event.getLinkEventType()) {
                case LINK_ADDED:
                    ConnectionPoint firstConnectionPoint = event.getTopologyLink().getFirstConnectionPoint();
                    ConnectionPoint secondConnectionPoint = event.getTopologyLink().getSecondConnectionPoint();

                    ConnectionPoint connectionPoint = firstConnectionPoint;
                    Router router = routersRepository.getRouterByConnectionPoint(firstConnectionPoint);
                    if (router == null) {
                        router = routersRepository.getRouterByConnectionPoint(secondConnectionPoint);
                        connectionPoint = secondConnectionPoint;
                    }
                    if (router != null) {
                        synchronized (routersRepository) {
                            handleConnectionPointUp(connectionPoint, router);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            if (!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.RM02, "Exception in RoutersManager -> handleLinkEvent {}, {}",
                    new Object[]{event.getLinkEventType(), e})) {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, LogHelper.LogCode.RMX03, "Exception in RoutersManager -> handleLinkEvent {}, {}",
                        new Object[]{event.getLinkEventType(), e.getMessage()});
            }
        }
    }
}
