/*
 * Watches every packet the controller decodes and hands ICMP echo replies, as whole packets, to
 * the connection tester service. The listener adds itself to the controller service as a director,
 * at the altitude given by configuration, right after the bean is built. It removes itself before
 * the bean is destroyed. Spring's Lifecycle start and stop calls go through the same two methods.
 */
package com.beltalio.spear.businesslogic.connectiontester.listener;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.ErrorEvent;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.util.pkt.Icmp;
import com.hp.util.pkt.IcmpTypeCode;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.beltalio.spear.businesslogic.connectiontester.api.ConnectionTesterService;
import com.beltalio.spear.config.SpearConfig;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.Lifecycle;
import org.springframework.stereotype.Component;

@Component
public class ConnectionTesterPacketListener implements SequencedPacketListener, Lifecycle {
    @Autowired
    private ConnectionTesterService connectionTesterService;

    @Autowired
    private ControllerService controllerService;

    private boolean running;

    @Override
    public void event(final MessageContext messageContext) {

        final Packet packet = messageContext.decodedPacket();

        if (packet.has(ProtocolId.ICMP)) {
            Icmp icmp = packet.get(ProtocolId.ICMP);
            // Only echo replies are passed on; echo requests and all other ICMP types are dropped
            // here without effect.
            if (icmp.typeCode().equals(IcmpTypeCode.ECHO_REPLY)) {
                connectionTesterService.registerReply(packet);
            }
        }
    }

    @Override
    public void errorEvent(final ErrorEvent errorEvent) {
        // NOOP
    }

    @Override
    public void start() {
        // The running flag makes start and stop idempotent, so a second call never registers or
        // removes the listener twice.
        if (!running) {
            controllerService.addPacketListener(this, PacketListenerRole.DIRECTOR,
                    SpearConfig.getConnectionTesterPacketListenerAltitude());
            running = true;
        }
    }

    @Override
    public void stop() {
        if (running) {
            controllerService.removePacketListener(this);
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @PostConstruct
    private void postConstruct() {
        start();
    }

    @PreDestroy
    private void preDestroy() {
        stop();
    }
}
