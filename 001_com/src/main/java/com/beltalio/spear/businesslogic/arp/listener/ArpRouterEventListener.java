/*
 * Keeps ARP entries in step with router events. The handler first fixes the router's current tree,
 * taken from the tree the router indicates or from the main tree in the network settings. It then
 * adds, replaces or removes the router's entries.
 */
package com.beltalio.spear.businesslogic.arp.listener;

import com.beltalio.spear.businesslogic.arp.api.ArpService;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.domain.event.RouterEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Listens to router events and alters ARP entries.
 */
@Component
public class ArpRouterEventListener {

    private final ArpService arpService;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    public ArpRouterEventListener(ArpService arpService) {
        this.arpService = arpService;
    }

    /**
     * Listens to router events and alters ARP entries info.
     *
     * @param routerEvent the router event
     */
    @EventListener
    public void handleRouterEvent(RouterEvent routerEvent) {
        Router router = routerEvent.getRouter();

        TreeEntity mainTree = settingsService.getNetworkSettings().getMainTree();
        long mainTreeId = (mainTree != null) ? mainTree.getId() : 0;

        Long currentTreeId = mainTreeId;
        if (router.getUseIndicatedTree()) {
            currentTreeId = router.getIndicatedTree();
        }
        // Set before the switch so the router handed to the ARP service already carries its tree:
        // with main tree 5 and indicated tree 9, a router using its indicated tree gets 9,
        // otherwise 5; with no main tree configured the fallback is 0.
        router.setCurrentTree(currentTreeId);

        switch (routerEvent.getRouterEventType()) {
            case ADDED:
                arpService.addArpEntriesForRouter(router);
                break;
            case MODIFIED:
                // Removal goes by the old router's MAC address, so entries stored under a MAC that
                // the modification replaced are cleared before the current router's entries are
                // added.
                arpService.removeArpEntriesForMacAddress(routerEvent.getOldRouter().getMacAddress());
                arpService.addArpEntriesForRouter(router);
                break;
            case REMOVED:
                arpService.removeArpEntriesForMacAddress(router.getMacAddress());
                break;
        }
    }
}
