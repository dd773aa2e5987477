/*
 * Starts device-information collection and feeds the switches' replies into it. Once the
 * application context is initialized, it walks every datapath the adapter knows. Switches whose
 * hardware description contains "vSwitch" get their table capabilities filled locally through
 * DeviceInfoUpdater, and all others are sent a table-features request. The replies come back as
 * OpenFlowMessageReceivedEvent, and the event handler passes port-stats and table-features
 * multipart replies to DeviceInfoUpdater.updateSwitchInfo, which stores them on that switch's
 * record.
 */
package com.beltalio.spear.businesslogic.deviceinfoprovider.listener;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.OfmMultipartReply;
import com.hp.of.lib.msg.OpenflowMessage;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.deviceinfoprovider.database.DeviceInfoUpdater;
import com.beltalio.spear.businesslogic.deviceinfoprovider.messagessender.DeviceInfoProviderMessagesSender;
import com.beltalio.spear.domain.annotation.AfterContextInitialization;
import com.beltalio.spear.domain.event.OpenFlowMessageReceivedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
public class DeviceInfoProviderMessageReceivedEventListener {
    private static final Logger log = LoggerFactory.getLogger(DeviceInfoProviderMessageReceivedEventListener.class);
    private final DeviceInfoProviderMessagesSender deviceInfoProviderMessagesSender;
    private final HPAdapterService hpAdapterService;
    private final DeviceInfoUpdater deviceInfoUpdater;

    @Autowired
    public DeviceInfoProviderMessageReceivedEventListener(DeviceInfoProviderMessagesSender deviceInfoProviderMessagesSender, HPAdapterService hpAdapterService, DeviceInfoUpdater deviceInfoUpdater) {
        this.deviceInfoProviderMessagesSender = deviceInfoProviderMessagesSender;
        this.hpAdapterService = hpAdapterService;
        this.deviceInfoUpdater = deviceInfoUpdater;
    }

    @AfterContextInitialization
    @Order(5)
    public void afterContextInitialization() {
        for (DataPathId dpid : hpAdapterService.getAllDataPathIds()) {
            DataPathInfo dataPathInfo = hpAdapterService.getDataPathInfo(dpid);
            // A datapath with no DataPathInfo is not skipped: the null check sends it to the else
            // branch, so it is asked for its table features.
            if (dataPathInfo != null && dataPathInfo.hardwareDescription().contains("vSwitch")) {
                deviceInfoUpdater.addOpenvSwitchInfo(dpid);
            } else {
                deviceInfoProviderMessagesSender.sendTableFeaturesRequest(dpid);
            }
        }
    }

    @EventListener
    @Order(0)
    public void event(OpenFlowMessageReceivedEvent openFlowMessageReceivedEvent) {
        try {
            OpenflowMessage ofm = openFlowMessageReceivedEvent.getMessage();
            DataPathId dataPathId = openFlowMessageReceivedEvent.getDataPathId();
            switch (ofm.getType()) {
                case MULTIPART_REPLY:
                    OfmMultipartReply ofmMultiPartReply = (OfmMultipartReply) ofm;
                    switch (ofmMultiPartReply.getMultipartType()) {
                        case PORT_STATS:
                        case TABLE_FEATURES:
                            deviceInfoUpdater.updateSwitchInfo(dataPathId, ofmMultiPartReply);
                            break;
                    }
                    break;
            }
        } catch (Exception ex) {
            // Any exception, such as a failed cast here or a failure inside the updater, is logged
            // with its stack trace and swallowed, so it does not propagate to the event publisher.
            log.error("Error occured when processing openflow message", ex);
        }
    }
}
