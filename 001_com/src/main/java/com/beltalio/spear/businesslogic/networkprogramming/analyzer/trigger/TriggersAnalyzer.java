/*
 * Loads all stored triggers and computes each one's current state by dispatching on the trigger
 * type to the switch port analyzer or the router analyzer. The returned map pairs each trigger
 * with the boolean its analyzer produced.
 */
package com.beltalio.spear.businesslogic.networkprogramming.analyzer.trigger;

import com.beltalio.spear.dao.repository.api.TriggerRepository;
import com.beltalio.spear.domain.entity.Trigger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Trigger analyzer.
 * Analyzes trigger and  returns calculated state
 */
@Service
public class TriggersAnalyzer {
    private final SwitchPortTriggersAnalyzer switchPortTriggersAnalyzer;
    private final RouterTriggersAnalyzer routerTriggersAnalyzer;
    private final TriggerRepository triggerRepository;

    @Autowired
    public TriggersAnalyzer(SwitchPortTriggersAnalyzer switchPortTriggersAnalyzer, RouterTriggersAnalyzer routerTriggersAnalyzer, TriggerRepository triggerRepository) {
        this.switchPortTriggersAnalyzer = switchPortTriggersAnalyzer;
        this.routerTriggersAnalyzer = routerTriggersAnalyzer;
        this.triggerRepository = triggerRepository;
    }

    /**
     * Create map with trigger objects and their current state
     *
     * @return already status analyzed  map of triggers
     */
    public Map<Trigger, Boolean> getAnalyzedTriggers() {
        HashMap<Trigger, Boolean> analyzedTriggers = new HashMap<>();
        List<Trigger> triggers = triggerRepository.findAll();

        for (Trigger trigger : triggers) {
            // Only SWITCH_PORT and ROUTER triggers get an entry; a trigger of any other type is
            // left out of the map entirely rather than mapped to false, so a lookup for it returns
            // null.
            switch (trigger.getType()) {
                case SWITCH_PORT:
                    analyzedTriggers.put(trigger, switchPortTriggersAnalyzer.analyzeSwitchPortTrigger(trigger));
                    break;
                case ROUTER:
                    analyzedTriggers.put(trigger, routerTriggersAnalyzer.analyzeRouterTrigger(trigger));
                    break;
            }
        }

        return analyzedTriggers;
    }
}
