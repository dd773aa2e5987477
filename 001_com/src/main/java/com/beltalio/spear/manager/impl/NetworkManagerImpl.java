/*
 * Starts and stops the network services together. start brings up the flow, topology, ARP and
 * packet-buffer services in that order. stop shuts them down in a different order: packet buffer
 * first, then ARP and flow, and topology last. restart is stop followed by start, and
 * restartWithEntireTopology resets the topology between the two, while every service is stopped.
 * autostart clears a saved main tree that the topology service no longer reports as active, then
 * starts.
 */
package com.beltalio.spear.manager.impl;

import com.beltalio.spear.businesslogic.arp.api.ArpService;
import com.beltalio.spear.businesslogic.flow.api.FlowService;
import com.beltalio.spear.businesslogic.packetsbuffer.api.PacketsBufferService;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.domain.entity.NetworkSettingsEntity;
import com.beltalio.spear.manager.api.NetworkManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkManagerImpl implements NetworkManager {

    @Autowired
    private ArpService arpService;

    @Autowired
    private FlowService flowService;

    @Autowired
    private TopologyService topologyService;

    @Autowired
    private PacketsBufferService packetsBufferService;

    @Autowired
    private SettingsService settingsService;

    /**
     * Set only after the last service call in start or stop returns, so if a service throws, the
     * flag keeps its earlier value.
     */
    private boolean running;

    /**
     * Set while restartWithEntireTopology runs. TopologyService.resetEntireTopology calls
     * restartWithEntireTopology when it fails, so a nested call returns at once instead of
     * looping.
     */
    private final AtomicBoolean restartingWithEntireTopology = new AtomicBoolean();

    @Override
    public void start()
    {
        flowService.start();
        topologyService.start();
        arpService.start();
        packetsBufferService.start();
        running = true;
    }

    @Override
    public void stop()
    {
        packetsBufferService.stop();
        arpService.stop();
        flowService.stop();
        topologyService.stop();
        running = false;
    }

    @Override
    public void restart()
    {
        stop();
        start();
    }

    @Override
    public void autostart() {
        NetworkSettingsEntity networkSettings = settingsService.getNetworkSettings();
        // A saved main tree that is no longer active is cleared and written back before start, so
        // start runs with settings that no longer name it.
        if (networkSettings.getMainTree() != null) {
            if (!topologyService.isTreeActive(networkSettings.getMainTree())) {
                networkSettings.setMainTree(null);
                settingsService.updateNetworkSettings(networkSettings);
            }
        }
        start();
    }

    @Override
    public void restartWithEntireTopology() {
        // compareAndSet lets one caller in at a time; a concurrent call made while the flag is set
        // also returns without doing anything.
        if (restartingWithEntireTopology.compareAndSet(false, true)) {
            try {
                stop();
                topologyService.resetEntireTopology();
                start();
            } finally {
                restartingWithEntireTopology.set(false);
            }
        }
    }

    @Override
    public boolean isRunning()
    {
        return running;
    }
}
