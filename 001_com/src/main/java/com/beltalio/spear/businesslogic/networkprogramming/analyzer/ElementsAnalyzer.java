/*
 * Computes the current state of every network-programming element in one pass by running the four
 * analyzers in dependency order. Trigger and scheduler states are computed first and
 * independently; condition expressions are then evaluated against them, and action states are
 * derived from the condition results. The four maps, each from an element to its evaluated state,
 * are bundled into one AnalyzedElements value. Nothing is cached between calls, so each call
 * reflects whatever the analyzers read at that moment.
 */
package com.beltalio.spear.businesslogic.networkprogramming.analyzer;

import com.beltalio.spear.businesslogic.networkprogramming.analyzer.action.ActionsAnalyzer;
import com.beltalio.spear.businesslogic.networkprogramming.analyzer.condition.ConditionsAnalyzer;
import com.beltalio.spear.businesslogic.networkprogramming.analyzer.scheduler.SchedulersAnalyzer;
import com.beltalio.spear.businesslogic.networkprogramming.analyzer.trigger.TriggersAnalyzer;
import com.beltalio.spear.businesslogic.networkprogramming.model.AnalyzedElements;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.Condition;
import com.beltalio.spear.domain.entity.Scheduler;
import com.beltalio.spear.domain.entity.Trigger;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ElementsAnalyzer {

    private final ActionsAnalyzer actionsAnalyzer;
    private final ConditionsAnalyzer conditionsAnalyzer;
    private final TriggersAnalyzer triggersAnalyzer;
    private final SchedulersAnalyzer schedulersAnalyzer;

    @Autowired
    public ElementsAnalyzer(ConditionsAnalyzer conditionsAnalyzer, TriggersAnalyzer triggersAnalyzer,
        SchedulersAnalyzer schedulersAnalyzer, ActionsAnalyzer actionsAnalyzer) {
        this.conditionsAnalyzer = conditionsAnalyzer;
        this.triggersAnalyzer = triggersAnalyzer;
        this.schedulersAnalyzer = schedulersAnalyzer;
        this.actionsAnalyzer = actionsAnalyzer;
    }

    /**
     * The call order is required: conditions consume the trigger and scheduler maps, and actions
     * consume the condition map.
     */
    public AnalyzedElements getAnalyzedElements() {
        Map<Trigger, Boolean> analyzedTriggers = triggersAnalyzer.getAnalyzedTriggers();
        Map<Scheduler, Boolean> analyzedSchedulers = schedulersAnalyzer.getAnalyzedSchedulers();
        // A condition whose expression fails or does not yield a boolean is absent from this map,
        // which ActionsAnalyzer treats as invalid.
        Map<Condition, Boolean> analyzedConditions = conditionsAnalyzer.getAnalyzedConditions(analyzedTriggers, analyzedSchedulers);
        Map<Action, Boolean> analyzedActions =  actionsAnalyzer.getAnalyzedActions(analyzedConditions);
        return new AnalyzedElements(analyzedTriggers, analyzedSchedulers, analyzedConditions, analyzedActions);
    }





}
