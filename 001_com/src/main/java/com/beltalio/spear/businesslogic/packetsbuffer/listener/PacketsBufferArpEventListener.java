/*
 * Flushes the packet buffer whenever a MacAddressArpEvent is published. The event's MAC address is
 * passed on, so every packet queued for that address is sent and its queue is dropped.
 */
package com.beltalio.spear.businesslogic.packetsbuffer.listener;

import com.beltalio.spear.businesslogic.packetsbuffer.api.PacketsBufferService;
import com.beltalio.spear.domain.event.MacAddressArpEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class PacketsBufferArpEventListener {

    @Autowired
    private PacketsBufferService packetsBufferService;

    @EventListener
    public void handleMacAddressArpEvent(MacAddressArpEvent macAddressArpEvent) {
        packetsBufferService.sendAwaitingPackets(macAddressArpEvent.getMacAddress());
    }
}
