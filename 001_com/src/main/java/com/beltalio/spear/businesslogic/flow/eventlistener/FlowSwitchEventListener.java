/*
 * Listens for topology change events and keeps flow state in step with the switches that left or
 * joined. Flows stored for each removed switch are deleted first, then each new switch is
 * initialized through the flow service. All new switches in one event get the same
 * DNS-to-controller setting. A failure on one switch is caught and logged, and the loop goes on to
 * the remaining switches.
 */
package com.beltalio.spear.businesslogic.flow.eventlistener;

import com.beltalio.spear.businesslogic.flow.api.FlowService;
import com.beltalio.spear.businesslogic.flow.database.FlowsDatabase;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.businesslogic.topology.model.TopologyChanges;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.event.TopologyChangedEvent;
import com.beltalio.spear.utils.log.LogHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Flow event listener responsible for reacting on switch change events
 */
@Component
public class FlowSwitchEventListener {

    private final FlowService flowService;
    private final FlowsDatabase flowsDatabase;
    private final SettingsService settingsService;

    /**
     * Flow event listener constructor
     *
     * @param flowsDatabase service providing Flow storage
     * @param flowService service providing business logic related operations with Flows
     * @param settingsService settings service
     */
    @Autowired
    public FlowSwitchEventListener(FlowsDatabase flowsDatabase, FlowService flowService,
                                   SettingsService settingsService) {
        this.flowsDatabase = flowsDatabase;
        this.flowService = flowService;
        this.settingsService = settingsService;
    }

    /**
     * Event responsible for listening to topology updates
     *
     * @param topologyChangedEvent updated switches
     */
    @EventListener
    public void handleTopologyChangedEvent(TopologyChangedEvent topologyChangedEvent) {

        // The setting is read once per event, so a settings change during the loops cannot give
        // new switches in the same event different initial flows.
        boolean copyDnsToController = settingsService.getSpearSettings().isDnsToControllerActive();
        TopologyChanges topologyChanges = topologyChangedEvent.getTopologyChanges();

        // remove flows for removed switches
        topologyChanges.getRemovedSwitches().forEach(removedSwitch -> {
            try {
                // Stored flows are looked up by the switch's data path id, the same key used when
                // initializing a new switch below.
                flowsDatabase.removeFlowsForSwitch(removedSwitch.getDataPathId());
            } catch (Exception e) {
                // When this debug-level call returns false, the same text is logged again at
                // warnings level, but with only the exception message rather than the whole
                // exception.
                if (!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, "Exception during handleTopologyChangedEvent:removeFlowsForSwitch {}, {}",
                        new Object[]{removedSwitch.getDataPathId(), e})) {
                    LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "Exception during handleTopologyChangedEvent:removeFlowsForSwitch {}, {}",
                            new Object[]{removedSwitch.getDataPathId(), e.getMessage()});
                }
            }
        });

        //install basic flows to new switches
        topologyChanges.getNewSwitches().forEach(newSwitch -> {
            try {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, "Switch {} initialization", new Object[]{newSwitch.getDataPathId()});
                // The boolean read at the start of the event is passed to every switch initialized
                // here.
                flowService.initializeSwitch(newSwitch.getDataPathId(), copyDnsToController);
            } catch (Exception e) {
                // Same fallback as for removals: the full exception at debug level, otherwise only
                // its message at warnings level.
                if (!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, "Exception during handleTopologyChangedEvent:initializeSwitch {}, {}",
                        new Object[]{newSwitch.getDataPathId(), e})) {
                    LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "Exception during handleTopologyChangedEvent:initializeSwitch {}, {}",
                            new Object[]{newSwitch.getDataPathId(), e.getMessage()});
                }
            }
        });
    }
}
