/*
 * Keeps the ARP service's entries in step with host events. The handler switches on the event
 * type. It adds the host's entries, removes them by MAC address, or removes and re-adds them.
 * Event types not listed in the switch make no call.
 */
package com.beltalio.spear.businesslogic.arp.listener;

import com.beltalio.spear.businesslogic.arp.api.ArpService;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.domain.event.HostEvent;
import com.beltalio.spear.domain.event.HostModifiedEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Event listener used to inform the ARP service of a host update
 *
 * @see HostEvent
 */
@Service
public class ArpHostEventListener {

    private final ArpService arpService;

    @Autowired
    public ArpHostEventListener(ArpService arpService) {
        this.arpService = arpService;
    }

    /**
     * Listens to host events and makes the appropriate calls to the ARP service
     *
     * @param hostEvent the host event
     */
    @EventListener
    public void handleHostEvent(HostEvent hostEvent) {
        Host host = hostEvent.getHost();
        switch (hostEvent.getEventType()) {
            case CHANGED_TO_IMPLEMENTED:
                arpService.addArpEntriesForHost(host);
                break;
            case CHANGED_TO_UNIMPLEMENTED:
                arpService.removeArpEntriesForMacAddress(host.getMacAddress());
                break;
            case MODIFIED:
                // MODIFIED events are expected to be HostModifiedEvent instances; the cast is what
                // gives access to the per-field change record.
                HostModifiedEvent hostModifiedEvent = (HostModifiedEvent) hostEvent;
                HostsChanges hostChanges = hostModifiedEvent.getHostsChanges();
                boolean hasChangesRequiringReimplementation = hostChanges.getIpAddress().changed()
                        || hostChanges.getConnectionPoint().changed();
                // Entries are rebuilt only for an implemented host whose IP address or connection
                // point changed; removing by MAC first keeps entries built from the old values
                // from staying beside the new ones.
                if (host.isImplemented() && hasChangesRequiringReimplementation) {
                    arpService.removeArpEntriesForMacAddress(host.getMacAddress());
                    arpService.addArpEntriesForHost(host);
                }
                break;
            case TREE_CHANGED:
                // Unlike MODIFIED, no change record is read here: an implemented host's entries
                // are always rebuilt.
                if (host.isImplemented()) {
                    arpService.removeArpEntriesForMacAddress(host.getMacAddress());
                    arpService.addArpEntriesForHost(host);
                }
                break;
        }
    }
}
