/*
 * Keeps per-switch DNS flows in line with the dns-to-controller setting. Every five seconds, after
 * an initial thirty-second delay, refreshDnsFlows walks every datapath the controller reports. For
 * each one it either refreshes or removes the same pair of DNS flows through FlowManager. The
 * setting is read once per pass, so every switch in that pass gets the same treatment.
 */
package com.beltalio.spear.businesslogic.dnsmanager.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathInfo;
import com.beltalio.spear.businesslogic.dnsmanager.api.DnsManagerService;
import com.beltalio.spear.businesslogic.flow.manager.FlowManager;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * The Class DnsManagerServiceImpl.
 */
@Service
public class DnsManagerServiceImpl implements DnsManagerService {


    /**
     * The settings service.
     */
    private final SettingsService settingsService;

    /**
     * The controller service.
     */
    private final ControllerService controllerService;

    /**
     * The flow manager.
     */
    private final FlowManager flowManager;

    /**
     * Instantiates a new dns manager service.
     *
     * @param settingsService   the settings service
     * @param controllerService the controller service
     * @param flowManager       the flow manager
     */
    @Autowired
    public DnsManagerServiceImpl(SettingsService settingsService,
                                 ControllerService controllerService,
                                 FlowManager flowManager) {
        this.settingsService = settingsService;
        this.controllerService = controllerService;
        this.flowManager = flowManager;
    }



    /**
     * Refresh dns for server and client flows.
     */
    public void refreshDnsFlows() {
        // The setting is read once, before the loop, so a change made during a pass only takes
        // effect on the next scheduled run.
        boolean copyDnsToController =
                settingsService.getSpearSettings().isDnsToControllerActive();

        for (DataPathInfo dpi : controllerService.getAllDataPathInfo()) {
            if (copyDnsToController) {
                // When active, each switch gets both its server-side and its client-side DNS flow
                // refreshed. Otherwise both flows are removed, so switching the setting off clears
                // them within one scheduler period.
                flowManager.refreshDnsFromServerFlow(dpi.dpid());
                flowManager.refreshDnsFlow(dpi.dpid());
            } else {
                flowManager.removeDnsFromServerFlow(dpi.dpid());
                flowManager.removeDnsFlow(dpi.dpid());
            }
        }
    }

    /**
     * Scheduler.
     */
    @Scheduled(fixedDelay = 5000, initialDelay = 30000)
    public void scheduler() {
        // fixedDelay counts from the end of the previous run, so a slow pass over many switches
        // delays the next one rather than overlapping it.
        refreshDnsFlows();

    }
}
