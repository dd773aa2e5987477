package com.beltalio.spear.manager.impl;

import com.beltalio.spear.businesslogic.networkprogramming.listener.SpearPacketListener;
import com.beltalio.spear.manager.api.SpearManager;
import com.beltalio.spear.manager.licence.api.LicenceService;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SpearManagerImpl implements SpearManager {

    @Autowired
    private LicenceService licenceService;
    @Autowired
    private DatabaseLogger logger;

    @Autowired
    private SpearPacketListener packetListener;

    private Boolean isApplicationActive = false;

    @Override
    public void start() {
        // Activation happens when the licence is active or is not a trial, so a non-trial licence
        // activates even when it is not active.
        if (licenceService.isLicenceActive() || !licenceService.getLicence().isTrial()) {
            activateSpearApplication();
        }
    }

    @Override
    public void stop() {
        // Uses the same condition as start, so deactivation is attempted only in the cases where
        // start would have activated.
        if (licenceService.isLicenceActive() || !licenceService.getLicence().isTrial()) {
            deactivateSpearApplication();
        }
    }

    @Override
    public void activateSpearApplication() {
        // The flag is set before the VLAN-copy packet listener is registered. Actions are restored
        // by ElementsCheckScheduler.
        isApplicationActive = true;
        packetListener.start();

        logger.info("Spear application activated!");
    }

    @Override
    public void deactivateSpearApplication() {
        isApplicationActive = false;
        packetListener.stop();

        logger.info("Spear application deactivated!");
    }

    @Override
    public String getVersion() {
        String path = "/version.prop";
        InputStream stream = getClass().getResourceAsStream(path);
        // A missing resource, a read failure or a load failure all yield "UNKNOWN". A file without
        // a "version" key yields null.
        if (stream == null) {
            return "UNKNOWN";
        }

        Properties props = new Properties();
        try {
            props.load(stream);
            stream.close();
            return (String) props.get("version");
        } catch (IOException e) {
            return "UNKNOWN";
        }
    }

    @Override
    public boolean isApplicationActive() {
        return isApplicationActive;
    }
}
