/*
 * Scheduled job that runs once a minute while the connector is running. It re-authenticates if the
 * last connection check is at least five minutes old, then offers every known host's MAC address
 * to the connector queue.
 */
package com.beltalio.spear.businesslogic.clearpassconnector.timertask;

import com.beltalio.spear.businesslogic.clearpassconnector.api.ClearPassConnector;
import com.beltalio.spear.businesslogic.hosts.api.HostsService;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.utils.datetime.DateUtil;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ClearPassRequestsEnqueuer {

    private final ClearPassConnector clearPassConnector;
    private final HostsService hostsService;

    @Autowired
    public ClearPassRequestsEnqueuer(ClearPassConnector clearPassConnector, HostsService hostsService) {
        this.clearPassConnector = clearPassConnector;
        this.hostsService = hostsService;
    }

    /**
     * fixedDelay counts 60 s from the end of the previous run. The first run comes 10 s after
     * startup.
     */
    @Scheduled(fixedDelay = 60000, initialDelay = 10000)
    public void run() {
        if (clearPassConnector.isRunning()) {
            int elapsedMinutes = DateUtil.elapsedMinutes(clearPassConnector.getLastConnectionCheck(), new Date());
            // e.g. a last check 4 minutes ago means no refresh, and one 5 or more minutes ago
            // triggers refreshConnection.
            if (elapsedMinutes >= 5) {
                clearPassConnector.refreshConnection();
            }

            // enqueue ignores addresses already queued, so repeating this every minute keeps at
            // most one entry per host.
            hostsService.getHosts().stream().map(Host::getMacAddress).forEach(clearPassConnector::enqueue);
        }
    }

}
