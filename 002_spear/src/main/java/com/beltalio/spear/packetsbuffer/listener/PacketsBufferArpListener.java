/*
 * Connects ARP resolution to the packet buffer: once started, it is registered with ArpService. A
 * host or MAC ARP event makes it flush the queue for that event's MAC; every other event type is
 * ignored. start and stop only act on a state change, and bean destruction unregisters it through
 * stop.
 */
package com.beltalio.spear.packetsbuffer.listener;

import com.beltalio.spear.arp.api.ArpListener;
import com.beltalio.spear.arp.api.ArpService;
import com.beltalio.spear.arp.model.ArpEvent;
import com.beltalio.spear.arp.model.HostArpEvent;
import com.beltalio.spear.arp.model.MacAddressArpEvent;
import com.beltalio.spear.packetsbuffer.api.PacketsBufferService;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * PacketsBufferArpListener listens for ARP events and sends the packets
 * awaiting the resolved MAC address.
 */
@Component
public class PacketsBufferArpListener implements ArpListener {
    @Autowired
    private ArpService arpService;
    @Autowired
    private PacketsBufferService packetsBufferService;
    private boolean running = false;

    @Override
    public void event(ArpEvent event) {
        // Both handled cases resolve to a MAC address, which is the same key the buffer uses for
        // its queues.
        switch (event.getEventType()) {
            case HOST_ARP_EVENT:
                HostArpEvent hostArpEvent = (HostArpEvent) event;
                packetsBufferService.sendAwaitingPackets(hostArpEvent.getHost().getMacAddress());
                break;
            case MAC_ARP_EVENT:
                MacAddressArpEvent macAddressArpEvent = (MacAddressArpEvent) event;
                packetsBufferService.sendAwaitingPackets(macAddressArpEvent.getMacAddress());
                break;
            default:
                break;
        }
    }

    @Override
    public void start() {
        if (!running) {
            // Registration happens once per start, so repeated start calls do not add duplicate
            // listener entries.
            arpService.addListener(this);
            running = true;
        }
    }

    @Override
    public void stop() {
        if (running) {
            arpService.removeListener(this);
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
