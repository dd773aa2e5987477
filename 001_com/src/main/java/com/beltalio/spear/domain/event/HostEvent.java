/*
 * Base event that pairs a host event type with the affected host. HostModifiedEvent extends it,
 * fixing the type to MODIFIED and adding the changes.
 */
package com.beltalio.spear.domain.event;

import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.domain.event.enums.HostEventType;

public class HostEvent {
    private HostEventType eventType;
    private Host host;

    public HostEvent(HostEventType eventType, Host host) {
        this.eventType = eventType;
        this.host = host;
    }

    public HostEventType getEventType() {
        return eventType;
    }

    public Host getHost() {
        return host;
    }

    /**
     * HostModifiedEvent overrides this, and its version omits the event type.
     */
    @Override
    public String toString() {
        return "HostEvent{" +
                "eventType=" + eventType +
                ", host=" + host +
                '}';
    }
}
