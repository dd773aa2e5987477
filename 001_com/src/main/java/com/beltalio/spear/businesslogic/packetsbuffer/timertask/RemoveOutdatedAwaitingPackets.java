/*
 * Runs the packet buffer's cleanup 3.2 seconds after the previous run ends. An unresolved packet
 * is therefore dropped somewhere between about 6 and 9.2 seconds after it was buffered.
 */
package com.beltalio.spear.businesslogic.packetsbuffer.timertask;

import com.beltalio.spear.businesslogic.packetsbuffer.api.PacketsBufferService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class RemoveOutdatedAwaitingPackets {

    @Autowired
    private PacketsBufferService packetsBufferService;

    @Scheduled(fixedDelay = 3200)
    public void run(){
        packetsBufferService.removeOutdatedAwaitingPackets();
    }
}
