/*
 * Every 1.1 seconds, asks the adapter for the datapath IDs that are ready and passes each one to
 * the messages sender to request port statistics. No state is kept between runs.
 */
package com.beltalio.spear.businesslogic.deviceinfoprovider.scheduler;

import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.deviceinfoprovider.messagessender.DeviceInfoProviderMessagesSender;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class PortStatsRequestsScheduler {
    private final DeviceInfoProviderMessagesSender deviceInfoProviderMessagesSender;
    private final HPAdapterService hpAdapterService;

    @Autowired
    public PortStatsRequestsScheduler(DeviceInfoProviderMessagesSender deviceInfoProviderMessagesSender,
                                      HPAdapterService hpAdapterService) {
        this.deviceInfoProviderMessagesSender = deviceInfoProviderMessagesSender;
        this.hpAdapterService = hpAdapterService;
    }

    /**
     * fixedDelay counts from the end of the previous run, so a slow pass pushes the next one back
     * and runs never overlap. With no ready switches, a pass sends nothing.
     */
    @Scheduled(fixedDelay = 1100)
    public void run() {
        hpAdapterService.getReadyDataPathIds().forEach(deviceInfoProviderMessagesSender::sendPortStatsRequest);
    }
}
