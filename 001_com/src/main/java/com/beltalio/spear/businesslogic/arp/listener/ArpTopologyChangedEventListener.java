package com.beltalio.spear.businesslogic.arp.listener;

import com.beltalio.spear.businesslogic.arp.api.ArpService;
import com.beltalio.spear.domain.event.TreesChangedEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Listens to topology changes and updates the ARP entries accordingly.
 */
@Component
public class ArpTopologyChangedEventListener {

    private final ArpService arpService;

    @Autowired
    public ArpTopologyChangedEventListener(ArpService arpService) {
        this.arpService = arpService;
    }

    /**
     * Listens to tree changes and updates the ARP entries accordingly.
     *
     * @param treesChangedEvent the tree changed events.
     */
    @EventListener
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public void handleTreesChangedEvent(TreesChangedEvent treesChangedEvent) {
        // Ordered.HIGHEST_PRECEDENCE makes this run before other TreesChangedEvent listeners, so
        // they see ARP entries already updated for the new trees.
        arpService.updateEntriesAfterTreeTopologyChanged();
    }
}
