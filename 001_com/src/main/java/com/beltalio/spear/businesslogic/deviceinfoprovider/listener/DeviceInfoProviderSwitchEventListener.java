/*
 * Reacts to switch lifecycle events for device information. When a switch becomes READY, a switch
 * whose hardware description contains "vSwitch" has its capabilities filled locally. Any other
 * switch is sent a table-features request, and the reply is stored when it arrives. When a switch
 * is DISCONNECTED, its record is removed from the database. Failures are logged through LogHelper
 * at a configured level and are never rethrown.
 */
package com.beltalio.spear.businesslogic.deviceinfoprovider.listener;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.adapter.readydatapthidsregister.ReadyDataPathIdsRegister;
import com.beltalio.spear.businesslogic.deviceinfoprovider.database.DeviceInfoUpdater;
import com.beltalio.spear.businesslogic.deviceinfoprovider.messagessender.DeviceInfoProviderMessagesSender;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.event.DirectSwitchEvent;
import com.beltalio.spear.utils.log.LogHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
public class DeviceInfoProviderSwitchEventListener {
    private final DeviceInfoProviderMessagesSender deviceInfoProviderMessagesSender;
    private final DeviceInfoUpdater deviceInfoUpdater;
    private final HPAdapterService hpAdapterService;
    private final ReadyDataPathIdsRegister readyDataPathIdsRegister;

    @Autowired
    public DeviceInfoProviderSwitchEventListener(DeviceInfoProviderMessagesSender deviceInfoProviderMessagesSender,
                                                 DeviceInfoUpdater deviceInfoUpdater, HPAdapterService hpAdapterService, ReadyDataPathIdsRegister readyDataPathIdsRegister) {
        this.deviceInfoProviderMessagesSender = deviceInfoProviderMessagesSender;
        this.deviceInfoUpdater = deviceInfoUpdater;
        this.hpAdapterService = hpAdapterService;
        this.readyDataPathIdsRegister = readyDataPathIdsRegister;
    }

    @EventListener
    @Order(0)
    public void handleSwitchEvent(DirectSwitchEvent directSwitchEvent) {
        try {
            DataPathId dpid = directSwitchEvent.getDataPathId();
            switch (directSwitchEvent.getSwitchEventType()) {
                case READY:
                    try {
                        // There is no null check on the DataPathInfo. A null value raises
                        // NullPointerException, which the catch below logs, and in that case
                        // neither branch runs for this switch.
                        if (hpAdapterService.getDataPathInfo(dpid).hardwareDescription().contains("vSwitch")) {
                            deviceInfoUpdater.addOpenvSwitchInfo(dpid);
                        } else {
                            deviceInfoProviderMessagesSender.sendTableFeaturesRequest(dpid);
                        }
                    } catch (Exception e) {
                        // full exception at the detailed level; otherwise only its message at the warning level
                        if (!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, "Exception during handleSwitchEvent READY: {}, {}", new Object[]{dpid, e})) {
                            LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "Exception during handleSwitchEvent READY: {}, {}", new Object[]{dpid, e.getMessage()});
                        }
                    }
                    break;
                case DISCONNECTED:
                    // Only the record is removed here. A later READY event builds a new record,
                    // because both addOpenvSwitchInfo and updateSwitchInfo create one when none
                    // exists.
                    deviceInfoUpdater.removeSwitchInfo(dpid);
                    break;
            }
        } catch (Exception e) {
            // This outer catch covers failures outside the READY block, such as a failure while
            // removing the record. It always logs at warning level, with the full exception passed
            // as an argument.
            LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "Exception during handleSwitchEvent {}, {}", new Object[]{directSwitchEvent.getDataPathId(), e});
        }
    }
}
