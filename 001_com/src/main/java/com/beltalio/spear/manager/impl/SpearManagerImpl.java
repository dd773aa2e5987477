/*
 * Switches the Spear application on and off around the controller. Activation registers the packet
 * listener and reactivates every stored action whose last recorded state is on, and deactivation
 * undoes both. start and stop gate these calls on the licence. start also registers a callback
 * that disables stored VLAN-copy actions whenever a licence change leaves the licence without that
 * feature. The isApplicationActive flag is the only state kept here.
 */
package com.beltalio.spear.manager.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.beltalio.spear.businesslogic.networkprogramming.api.ElementsService;
import com.beltalio.spear.businesslogic.networkprogramming.impl.ActionsManager;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.enums.ApplicationFeature;
import com.beltalio.spear.domain.entity.enums.FlowActionType;
import com.beltalio.spear.interfaces.Callback;
import com.beltalio.spear.manager.api.SpearManager;
import com.beltalio.spear.manager.licence.api.LicenceService;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SpearManagerImpl implements SpearManager {

    @Autowired
    private ControllerService controllerService;
    @Autowired
    private ElementsService elementsService;
    @Autowired
    private ActionsManager actionsManager;
    @Autowired
    private LicenceService licenceService;
    @Autowired
    private DatabaseLogger logger;
    @Autowired
    private DatabaseService databaseService;

    @Autowired
    @Qualifier("spearPacketListener")
    private SequencedPacketListener packetListener;

    /**
     * Set true in activateSpearApplication and false in deactivateSpearApplication; it stays false
     * until an activation happens.
     */
    private Boolean isApplicationActive = false;

    @Override
    public void start() {
        // Activation happens when the licence is active, or for any non-trial licence even if it
        // is not active; only an inactive trial licence leaves the application off.
        if (licenceService.isLicenceActive() || !licenceService.getLicence().isTrial()) {
            activateSpearApplication();
        }
        // The callback is registered whatever the licence state, so licence changes are handled
        // even when the application stayed inactive.
        licenceService.registerLicenceChangeCallback(new LicenceChangeCallback());
    }

    @Override
    public void stop() {
        // Mirrors the licence condition used in start.
        if (licenceService.isLicenceActive() || !licenceService.getLicence().isTrial()) {
            deactivateSpearApplication();
        }
    }

    @Override
    public void activateSpearApplication() {
        // The flag is set before the listener is added and the actions are restored.
        isApplicationActive = true;
        // Registers the packet listener on the controller in the DIRECTOR role at order 7100.
        controllerService.addPacketListener(packetListener, PacketListenerRole.DIRECTOR, 7100);

        // Only actions whose recorded last state is true are reactivated; a null state counts as
        // off, so actions with no recorded state stay down.
        for (Action a : databaseService.getAll(Action.class)) {
            Boolean lastState = elementsService.getElementLastState(a.getId());
            if (lastState != null && lastState) {
                actionsManager.activateAction(a);
            }
        }

        logger.info("Spear application activated!");
    }

    @Override
    public void deactivateSpearApplication() {
        isApplicationActive = false;
        // The listener is removed first, then every action recorded as on is deactivated through
        // the actions manager.
        controllerService.removePacketListener(packetListener);

        for (Action a : databaseService.getAll(Action.class)) {
            Boolean lastState = elementsService.getElementLastState(a.getId());
            if (lastState != null && lastState) {
                actionsManager.deactivateAction(a);
            }
        }

        logger.info("Spear application deactivated!");
    }

    @Override
    public String getVersion() {
        // Reads the version key of version.prop at the classpath root. A missing resource or a
        // read error gives UNKNOWN, while a file without the key gives null.
        String path = "/version.prop";
        InputStream stream = getClass().getResourceAsStream(path);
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

    private class LicenceChangeCallback implements Callback {

        @Override
        public void run() {
            // When the changed licence lacks VLAN_COPY, each enabled action with a
            // COPY_PACKET_TO_VLAN flow action is marked disabled and saved one by one. Actions
            // already disabled are left untouched, and nothing happens while the feature is
            // present.
            if (!licenceService.getLicence().hasFeature(ApplicationFeature.VLAN_COPY)) {
                DatabaseQueryDetails dqd = new DatabaseQueryDetails();
                dqd.addFilter("flowActionType", FilterOperator.EQ, FlowActionType.COPY_PACKET_TO_VLAN);
                List<Action> actions = databaseService.search(Action.class, dqd);
                for (Action action : actions) {
                    if (action.isEnabled()) {
                        action.setEnabled(false);
                        databaseService.update(action);
                    }
                }

            }
        }
    }
}
