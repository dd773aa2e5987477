package com.beltalio.spear.app.impl;

import com.beltalio.spear.app.api.NetworkManager;
import com.beltalio.spear.app.api.SettingsService;
import com.beltalio.spear.arp.api.ArpService;
import com.beltalio.spear.flow.api.FlowService;
import com.beltalio.spear.model.NetworkSettingsEntity;
import com.beltalio.spear.packetsbuffer.api.PacketsBufferService;
import com.beltalio.spear.topology.api.TopologyService;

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

    private boolean running;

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
        if (networkSettings.getMainTree() != null) {
            if (!topologyService.isTreeActive(networkSettings.getMainTree())) {
                networkSettings.setMainTree(null);
                settingsService.updateNetworkSettings(networkSettings);
            }
        }
        start();
    }

    @Override
    public boolean isRunning()
    {
        return running;
    }
}
