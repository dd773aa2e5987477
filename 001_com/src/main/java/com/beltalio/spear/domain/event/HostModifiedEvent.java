/*
 * Host event whose type is always MODIFIED, carrying the host together with a HostsChanges record.
 */
package com.beltalio.spear.domain.event;

import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.domain.event.enums.HostEventType;

public class HostModifiedEvent extends HostEvent {
    private HostsChanges hostsChanges;

    public HostModifiedEvent(Host host, HostsChanges hostsChanges) {
        super(HostEventType.MODIFIED, host);
        this.hostsChanges = hostsChanges;
    }

    public HostsChanges getHostsChanges() {
        return hostsChanges;
    }

    /**
     * Prints the host and the changes but not the event type, which the class itself fixes to
     * MODIFIED.
     */
    @Override
    public String toString() {
        return "HostModifiedEvent{" +
                "host=" + getHost() +
                ", changes=" + hostsChanges +
                '}';
    }
}
