/*
 * Observes PACKET_IN traffic at the controller and republishes each packet as a
 * PacketReceivedEvent. The event pairs the decoded packet with the ConnectionPoint where it
 * entered, built from the switch datapath id and the ingress port. After publishing, the packet is
 * counted through SystemInfoService. The bean registers as a packet observer after injection and
 * unregisters before destruction; error events are accepted and ignored.
 */
package com.beltalio.spear.adapter.listener;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.ErrorEvent;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.pkt.Packet;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.domain.event.PacketReceivedEvent;
import com.beltalio.spear.technicalservices.systeminfo.api.SystemInfoService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class AdapterPacketListener implements SequencedPacketListener {

    private final ControllerService controllerService;
    private final ApplicationEventPublisher publisher;
    private final SystemInfoService systemInfoService;

    @Autowired
    public AdapterPacketListener(ControllerService controllerService, ApplicationEventPublisher publisher, SystemInfoService systemInfoService) {
        this.controllerService = controllerService;
        this.publisher = publisher;
        this.systemInfoService = systemInfoService;
    }

    /**
     * Publishes the received packet with its ingress connection point and counts it.
     *
     * @param messageContext packet context
     */
    public void event(MessageContext messageContext) {
        // The switch is taken from the event that produced the context and the port from the
        // PACKET_IN message, so together they locate the ingress point.
        DataPathId dataPathId = messageContext.srcEvent().dpid();
        BigPortNumber bigPortNumber = messageContext.getPacketIn().getInPort();
        Packet packet = messageContext.decodedPacket();

        ConnectionPoint connectionPoint = new ConnectionPoint(dataPathId, bigPortNumber);
        publisher.publishEvent(new PacketReceivedEvent(connectionPoint, packet));
        // Counting happens after publishing, once for each packet delivered to this observer.
        systemInfoService.incrementPacketCount(packet);
    }

    public void errorEvent(ErrorEvent errorEvent) {
    }

    @PostConstruct
    private void postConstruct() {
        controllerService.addPacketListener(this, PacketListenerRole.OBSERVER, 9005);
    }

    @PreDestroy
    private void preDestroy() {
        // Unregistering before destruction stops packet callbacks into the bean.
        controllerService.removePacketListener(this);
    }

}
