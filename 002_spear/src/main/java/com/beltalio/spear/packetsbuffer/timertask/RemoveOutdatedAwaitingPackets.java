package com.beltalio.spear.packetsbuffer.timertask;

import com.beltalio.spear.packetsbuffer.api.PacketsBufferService;

import java.util.TimerTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring creates this TimerTask, but it runs only when something schedules it on a
 * java.util.Timer.
 */
@Component
public class RemoveOutdatedAwaitingPackets extends TimerTask {
    @Autowired
    private PacketsBufferService packetsBufferService;

    @Override
    public void run() {
        // Every run delegates the purge to the buffer service.
        packetsBufferService.removeOutdatedAwaitingPackets();
    }
}
