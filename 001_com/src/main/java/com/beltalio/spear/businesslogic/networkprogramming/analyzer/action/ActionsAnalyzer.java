/*
 * Decides for each stored action whether it is active, using the condition states computed
 * beforehand. Disabled actions stay inactive, always-active actions are switched on regardless of
 * conditions, and the rest become active when any one of their conditions evaluated to true.
 */
package com.beltalio.spear.businesslogic.networkprogramming.analyzer.action;

import com.beltalio.spear.dao.repository.api.ActionRepository;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.Condition;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActionsAnalyzer {

    private final DatabaseLogger databaseLogger;
    private final ActionRepository actionRepository;

    @Autowired
    public ActionsAnalyzer(DatabaseLogger databaseLogger, ActionRepository actionRepository) {
        this.databaseLogger = databaseLogger;
        this.actionRepository = actionRepository;
    }

    public Map<Action, Boolean> getAnalyzedActions(Map<Condition, Boolean> analyzedConditions) {
        List<Action> actions = actionRepository.findAll();
        HashMap<Action, Boolean> analyzedActions = new HashMap<>();
        // Every action starts out false, so disabled actions and those with no true condition
        // still appear in the result.
        actions.forEach(action -> {
            analyzedActions.put(action, false);
        });

        actions.stream()
            .filter(Action::isEnabled)
            .forEach(action -> {
                if(action.isAlwaysActive()) {
                    analyzedActions.put(action, true);
                }
                else {
                    // Conditions are OR-ed: with A=false and B=true the action is active. The loop
                    // keeps going after a match, so invalid conditions later in the list are still
                    // logged.
                    for (Condition c : action.getConditions()) {
                        if(analyzedConditions.containsKey(c)) {
                            if (analyzedConditions.get(c)) {
                                analyzedActions.put(action, true);
                            }
                        } else {
                            // A condition is missing from the map when its expression failed to
                            // evaluate or gave a non-boolean. It is logged once per occurrence and
                            // counts as not met.
                            databaseLogger.info("Condition for action(%s) is invalid!", action.getName());
                        }
                    }
                }
            });

        return analyzedActions;
    }



}
