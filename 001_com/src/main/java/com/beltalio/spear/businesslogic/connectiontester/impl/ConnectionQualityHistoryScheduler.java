/*
 * Every ten seconds, after a one-minute start delay, stores a quality snapshot for each router
 * that has connection testing turned on. The score comes from the connection tester service and is
 * saved as a new history row through the database service.
 */
package com.beltalio.spear.businesslogic.connectiontester.impl;

import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.connectiontester.api.ConnectionTesterService;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.WANConnectionQualityEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ConnectionQualityHistoryScheduler {

    private final DatabaseService databaseService;
    private final ConnectionTesterService connectionTesterService;

    @Autowired
    public ConnectionQualityHistoryScheduler(DatabaseService databaseService, ConnectionTesterService connectionTesterService) {
        this.databaseService = databaseService;
        this.connectionTesterService = connectionTesterService;
    }

    /**
     * fixedDelay counts from the end of the previous run, so runs are spaced ten seconds apart and
     * do not overlap even if saving is slow.
     */
    @Scheduled(fixedDelay = 10_000, initialDelay = 60_000)
    public void saveConnectionQualitiesToDatabase() {
        for (RouterEntity routerEntity : databaseService.getAll(RouterEntity.class)) {
            // Routers with testing off get no row, so gaps in their history mean testing was
            // disabled, not that the quality was zero.
            if (!routerEntity.isConnectionTestActive()){
                continue;
            }

            MacAddress routerMac = routerEntity.getMacAddress();
            // This can be 0 when the topology reports the router as inactive, so a row of 0 may
            // mean an offline router rather than a bad link.
            int quality = connectionTesterService.getRouterWANConnectionQuality(routerMac);

            // A new entity is built on every pass, so history grows by one row per tested router
            // every ten seconds.
            WANConnectionQualityEntity wanConnectionQualityEntity = new WANConnectionQualityEntity(routerEntity,quality);
            databaseService.save(wanConnectionQualityEntity);
        }
    }
}
