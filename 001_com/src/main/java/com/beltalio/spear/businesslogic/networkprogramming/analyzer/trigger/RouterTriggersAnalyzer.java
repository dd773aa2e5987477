package com.beltalio.spear.businesslogic.networkprogramming.analyzer.trigger;

import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.connectiontester.api.ConnectionTesterService;
import com.beltalio.spear.businesslogic.networkprogramming.api.ElementsService;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.Trigger;
import com.beltalio.spear.domain.entity.enums.RouterTriggerType;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RouterTriggersAnalyzer {
    private final ConnectionTesterService connectionTesterService;
    private final ElementsService elementsService;
    private final TopologyService topologyService;
    private final DatabaseLogger databaseLogger;

    @Autowired
    public RouterTriggersAnalyzer(
            ConnectionTesterService connectionTesterService,
            ElementsService elementsService,
            TopologyService topologyService,
            DatabaseLogger databaseLogger) {
        this.connectionTesterService = connectionTesterService;
        this.elementsService = elementsService;
        this.topologyService = topologyService;
        this.databaseLogger = databaseLogger;
    }

    /**
     * Analyze state of specified router trigger object
     * Router triggers have these types: ROUTER_UP, ROUTER_DOWN, WAN_QUALITY_ABOVE, WAN_QUALITY_BELOW
     * Where:
     * ROUTER_UP    - check if router is active in topology
     * ROUTER_DOWN  - check if router is not active in topology
     * WAN_QUALITY_ABOVE - check if WAN connection quality of concrete router is above specified quality value
     * WAN_QUALITY_BELOW - check if WAN connection quality of concrete router is below specified quality value
     * Between the activation and deactivation limits the last known state is kept
     *
     * @param trigger - object which represents specified trigger
     * @return true/false - trigger analyze result
     */
    public Boolean analyzeRouterTrigger(Trigger trigger) {
        // The trigger must carry a router entity, because its MAC address is read before the type
        // is checked.
        RouterEntity routerEntity = trigger.getRouterEntity();
        MacAddress routerMacAddress = routerEntity.getMacAddress();
        RouterTriggerType routerTriggerType = trigger.getRouterTriggerType();

        switch (routerTriggerType) {
            case ROUTER_UP:
                return topologyService.isRouterActive(routerEntity);
            case ROUTER_DOWN:
                return !topologyService.isRouterActive(routerEntity);
            // The two limits form a hysteresis band. Quality at or past the activation limit turns
            // the trigger on, and quality at or past the deactivation limit turns it off.
            case WAN_QUALITY_ABOVE:
            case WAN_QUALITY_BELOW:
                int routerWANConnectionQuality = connectionTesterService.getRouterWANConnectionQuality(routerMacAddress);
                if (routerTriggerType.equals(RouterTriggerType.WAN_QUALITY_ABOVE)) {
                    // Activation is tested first, so it wins if the limits overlap. For ABOVE with
                    // activation 80 and deactivation 60, quality 85 gives true, 55 gives false,
                    // and 70 keeps the last state.
                    if (trigger.getActivationLimit() <= routerWANConnectionQuality) {
                        return true;
                    } else if (trigger.getDeactivationLimit() >= routerWANConnectionQuality) {
                        return false;
                    }
                } else if (routerTriggerType.equals(RouterTriggerType.WAN_QUALITY_BELOW)) {
                    if (trigger.getActivationLimit() >= routerWANConnectionQuality) {
                        return true;
                    } else if (trigger.getDeactivationLimit() <= routerWANConnectionQuality) {
                        return false;
                    }
                }
                break;
            default:
                // Any other router trigger type yields the trigger's configured default state.
                return trigger.getDefaultState();
        }
        // This is reached only when the quality lies strictly between the two limits.
        return elementsService.getElementLastStateSafe(trigger.getId());
    }
}
