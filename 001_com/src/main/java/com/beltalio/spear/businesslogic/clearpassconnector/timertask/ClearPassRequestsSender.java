/*
 * Scheduled worker that drains the connector's MAC queue and fetches ClearPass host data for each
 * address. It writes the result back through HostsService with a refresh timestamp, or null when
 * the host is offline or the lookup fails. It runs every 2 seconds after a 20-second initial
 * delay, so its first run comes after the enqueuer's.
 */
package com.beltalio.spear.businesslogic.clearpassconnector.timertask;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.clearpassconnector.api.ClearPassConnector;
import com.beltalio.spear.businesslogic.hosts.api.HostsService;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.domain.exception.DataFetchingException;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ClearPassRequestsSender {

    /**
     * This is the worker's own re-entry flag, separate from the connector's lifecycle state.
     */
    private boolean isRunning = false;
    private final ClearPassConnector clearPassConnector;
    private final HostsService hostsService;

    @Autowired
    public ClearPassRequestsSender(ClearPassConnector clearPassConnector, HostsService hostsService) {
        this.clearPassConnector = clearPassConnector;
        this.hostsService = hostsService;
    }

    @Scheduled(fixedDelay = 2000, initialDelay = 20000)
    public void run() {
        // Skips the tick while an earlier drain is still running. The finally block resets the
        // flag even if a lookup or an update throws.
        if (clearPassConnector.isRunning() && !isRunning) {
            isRunning = true;
            try {
            while (clearPassConnector.hasQueuedMacAddress()) {
                MacAddress macAddress = clearPassConnector.getQueuedMacAddress();
                HostsChanges hostsChanges = new HostsChanges(macAddress);

                try {
                    ObjectNode hostInformations = clearPassConnector.getHostInformations(macAddress);

                    // Data is stored only when ClearPass reports the host online. A missing or
                    // false is_online clears the host's ClearPass data.
                    if (hostInformations.has("is_online") && hostInformations.get("is_online").asBoolean()) {
                        hostsChanges.setClearPassData(hostInformations);
                    } else {
                        hostsChanges.setClearPassData(null);
                    }
                } catch (DataFetchingException ex) {
                    hostsChanges.setClearPassData(null);
                }

                // The refresh date is set on every outcome, so a failed lookup also counts as
                // refreshed for start()'s 10-minute filter.
                hostsChanges.setClearPassRefreshDate(new Date());
                hostsService.updateHosts(hostsChanges);
            }
            } finally {
                isRunning = false;
            }
        }
    }

}
