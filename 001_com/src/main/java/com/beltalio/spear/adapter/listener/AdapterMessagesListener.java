/*
 * Relays OpenFlow messages received from switches as OpenFlowMessageReceivedEvent instances
 * carrying the sending datapath id and the message itself. Which messages arrive is decided at
 * registration, which asks the controller for multipart replies and port status messages only. The
 * listener registers after injection and unregisters before destruction.
 */
package com.beltalio.spear.adapter.listener;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.MessageEvent;
import com.hp.of.ctl.MessageListener;
import com.hp.of.ctl.QueueEvent;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OpenflowMessage;
import com.beltalio.spear.domain.event.OpenFlowMessageReceivedEvent;

import java.util.EnumSet;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class AdapterMessagesListener implements MessageListener {

    private static final Logger log = LoggerFactory.getLogger(AdapterMessagesListener.class);

    private final ControllerService controllerService;
    private final ApplicationEventPublisher publisher;

    @Autowired
    public AdapterMessagesListener(ControllerService controllerService, ApplicationEventPublisher publisher) {
        this.controllerService = controllerService;
        this.publisher = publisher;
    }

    @Override
    public void event(MessageEvent messageEvent) {
        DataPathId dataPathId = messageEvent.dpid();
        OpenflowMessage message = messageEvent.msg();
        // The message is passed on unchanged, so consumers must check its type to tell the two
        // kinds of message apart.
        publisher.publishEvent(new OpenFlowMessageReceivedEvent(dataPathId, message));
    }

    /**
     * Processes queue events.
     *
     * @param queueEvent event object
     */
    public void queueEvent(QueueEvent queueEvent) {
    }

    @PostConstruct
    private void postConstruct() {
        // The EnumSet is the only filter on what reaches event; widening it forwards more message
        // types to every consumer of the event.
        controllerService.addMessageListener(this, EnumSet.of(MessageType.MULTIPART_REPLY, MessageType.PORT_STATUS));
    }

    @PreDestroy
    private void preDestroy() {
        // Unregistering before destruction stops message callbacks into the bean.
        controllerService.removeMessageListener(this);
    }

}
