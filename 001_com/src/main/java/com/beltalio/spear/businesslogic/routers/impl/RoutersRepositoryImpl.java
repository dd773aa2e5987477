package com.beltalio.spear.businesslogic.routers.impl;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.dao.repository.api.RouterEntityRepository;
import com.beltalio.spear.domain.annotation.AfterContextInitialization;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.TreeEntity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Holds routers in memory only; adding or removing here does not write to the entity repository.
 */
@Service
public class RoutersRepositoryImpl implements RoutersRepository {

    private final RouterEntityRepository routerEntityRepository;

    private final SettingsService settingsService;

    /**
     * Membership follows Router equals and hashCode (the MAC address). The set is iterated by many
     * services on their own threads, so it is a concurrent one; the manager locks on this
     * repository instance for its read-modify-write sequences.
     */
    private final Set<Router> routers = ConcurrentHashMap.newKeySet();

    @Autowired
    public RoutersRepositoryImpl(RouterEntityRepository routerEntityRepository, SettingsService settingsService) {
        this.routerEntityRepository = routerEntityRepository;
        this.settingsService = settingsService;
    }

    @AfterContextInitialization
    @Order(0)
    public void afterContextInitialization() {
        // Routers loaded here get no RouterEvent, so their current tree is set the way
        // ArpRouterEventListener sets it.
        TreeEntity mainTree = settingsService.getNetworkSettings().getMainTree();
        long mainTreeId = (mainTree != null) ? mainTree.getId() : 0;

        for (RouterEntity routerEntity : routerEntityRepository.findAllWithLinksAndConnectionTestTargets()) {
            Router router = Router.create(routerEntity);
            router.setCurrentTree(router.getUseIndicatedTree() ? router.getIndicatedTree() : mainTreeId);
            routers.add(router);
        }
    }

    @Override
    public Set<Router> getRouters() {
        // Returns the live set, not a copy.
        return routers;
    }

    @Override
    public boolean addRouter(Router router) {
        return getRouters().add(router);
    }

    @Override
    public boolean removeRouter(Router router) {
        return getRouters().remove(router);
    }

    @Override
    public boolean hasRouter(Router router) {
        return getRouters().contains(router);
    }

    @Override
    public Router getRouterByMacAddress(MacAddress macAddress) {
        for (Router router : getRouters()) {
            if (router.getMacAddress().equals(macAddress)) {
                return router;
            }
        }

        return null;
    }

    @Override
    public Router getRouterByIpAddress(IpAddress ipAddress) {
        for (Router router : getRouters()) {
            if (ipAddress.equals(router.getIpAddress())) {
                return router;
            }
        }

        return null;
    }

    @Override
    public Router getRouterByConnectionPoint(ConnectionPoint connectionPoint) {
        // A connection point shared by several routers resolves to whichever one iteration
        // reaches first.
        for (Router router : getRouters()) {
            if (router.getConnectionPoints().contains(connectionPoint)) {
                return router;
            }
        }

        return null;
    }

    @Override
    public boolean isRouterMacAddress(MacAddress macAddress) {
        return getRouterByMacAddress(macAddress) != null;
    }

    @Override
    public boolean isRouterConnectionTestSource(IpAddress ipAddress) {
        for (Router router : getRouters()) {
            // A host may not have an IP address yet, so null is accepted and matches nothing.
            if (router.isConnectionTestActive() && ipAddress != null && ipAddress.equals(router.getConnectionTestSource())) {
                return true;
            }
        }

        return false;
    }

}
