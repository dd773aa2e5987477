/*
 * Turns datapath lifecycle notifications from the OpenFlow controller into Spring application
 * events. A switch connecting, becoming ready or disconnecting is published as a DirectSwitchEvent
 * carrying its datapath id, and every other event type is dropped. The bean registers itself with
 * the controller service after injection and unregisters before destruction, so the controller
 * calls event only while the bean is live.
 */
package com.beltalio.spear.adapter.listener;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.DataPathEvent;
import com.hp.of.ctl.DataPathListener;
import com.hp.of.ctl.OpenflowEventType;
import com.hp.of.ctl.QueueEvent;
import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.adapter.readydatapthidsregister.ReadyDataPathIdsRegister;
import com.beltalio.spear.domain.event.DirectSwitchEvent;
import com.beltalio.spear.domain.event.enums.SwitchEventType;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class AdapterDatapathListener implements DataPathListener {

    private final ControllerService controllerService;
    private final ApplicationEventPublisher publisher;
    private final ReadyDataPathIdsRegister readyDataPathIdsRegister;

    @Autowired
    public AdapterDatapathListener(ControllerService controllerService, ApplicationEventPublisher publisher, ReadyDataPathIdsRegister readyDataPathIdsRegister) {
        this.controllerService = controllerService;
        this.publisher = publisher;
        this.readyDataPathIdsRegister = readyDataPathIdsRegister;
    }

    /**
     * Processes data path events.
     *
     * @param dataPathEvent event object
     */
    @Override
    public void event(DataPathEvent dataPathEvent) {
        DataPathId dpid = dataPathEvent.dpid();
        // The type is cast to OpenflowEventType so the enum can drive the switch; types without a
        // case reach default and publish nothing.
        switch ((OpenflowEventType) dataPathEvent.type()) {
            case DATAPATH_CONNECTED:
                publisher.publishEvent(new DirectSwitchEvent(dpid, SwitchEventType.CONNECTED, true));
                break;
            case DATAPATH_READY:
                publisher.publishEvent(new DirectSwitchEvent(dpid, SwitchEventType.READY, true));
                break;
            case DATAPATH_DISCONNECTED:
                publisher.publishEvent(new DirectSwitchEvent(dpid, SwitchEventType.DISCONNECTED, true));
                break;
            default:
                break;
        }

    }

    /**
     * Queue events are accepted and produce no application event.
     */
    public void queueEvent(QueueEvent queueEvent) {
    }

    @PostConstruct
    private void postConstruct() {
        // Registering after construction means all fields are set before the controller can call
        // event.
        controllerService.addDataPathListener(this);
    }

    /**
     * Removing the listener on shutdown stops the controller from calling into a bean that is
     * being destroyed.
     */
    @PreDestroy
    private void preDestroy() { controllerService.removeDataPathListener(this); }

}
