/*
 * Every 10 s, starting 10 s after startup and counted from the end of the previous call, asks
 * HostsManager to refresh the hosts' last-seen values.
 */
package com.beltalio.spear.businesslogic.hosts.timertask;

import com.beltalio.spear.businesslogic.hosts.impl.HostsManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class HostsLastSeenUpdateScheduler {
    private final HostsManager hostsManager;

    @Autowired
    public HostsLastSeenUpdateScheduler(HostsManager hostsManager) {
        this.hostsManager = hostsManager;
    }

    @Scheduled(fixedDelay = 10000, initialDelay = 10000)
    public void updateHostsLastSeen() {
        hostsManager.updateHostsLastSeen();
    }
}
