/*
 * Reacts to switches joining and leaving the controller. On connection it either requests table
 * features or fills the Open vSwitch defaults, using the same hardware-description test as
 * startup; on disconnection it drops the switch's entry. It is registered with the controller only
 * between start and stop, and stops itself before the bean is destroyed.
 */
package com.beltalio.spear.deviceinfoprovider.listener;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.DataPathEvent;
import com.hp.of.ctl.DataPathListener;
import com.hp.of.ctl.OpenflowEventType;
import com.hp.of.ctl.QueueEvent;
import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.deviceinfoprovider.api.DeviceInfoProvider;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.Lifecycle;
import org.springframework.stereotype.Component;

@Component
public class DeviceInfoProviderDatapathListener implements DataPathListener, Lifecycle {

    @Autowired
    private ControllerService controllerService;
    @Autowired
    private DeviceInfoProvider deviceInfoProvider;

    private boolean running;

    @Override
    public void event(DataPathEvent dataPathEvent) {
        DataPathId dpid = dataPathEvent.dpid();
        // Other event types are ignored; the cast assumes the event type is an OpenflowEventType.
        switch ((OpenflowEventType) dataPathEvent.type()) {
            case DATAPATH_CONNECTED:
                if (!controllerService.getDataPathInfo(dpid).hardwareDescription().equals("Open vSwitch")){
                    deviceInfoProvider.sendTableFeaturesRequest(dpid);
                }
                else{
                    deviceInfoProvider.addOpenvSwitchInfo(dpid);
                }
                break;
            case DATAPATH_DISCONNECTED:
                deviceInfoProvider.removeSwitchInfo(dpid);
                break;
        }
    }

    public void queueEvent(QueueEvent queueEvent){}

    @Override
    public void start() {
        // The running flag keeps repeated start or stop calls from registering or removing the
        // listener twice.
        if (!running) {
            controllerService.addDataPathListener(this);
            running = true;
        }
    }

    @Override
    public void stop() {
        if (running) {
            controllerService.removeDataPathListener(this);
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @PreDestroy
    private void preDestroy() {
        stop();
    }
}
