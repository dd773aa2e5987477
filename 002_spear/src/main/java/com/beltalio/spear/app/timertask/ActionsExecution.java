/*
 * Runs one evaluation pass: it takes the analyzer's condition results, selects the enabled actions
 * that are always active or have at least one condition analyzed as true, and passes that list to
 * ActionsExecutor. It then records state changes for the analyzed triggers, schedulers and
 * conditions and for every stored action, writing a record only when the current state differs
 * from the last one stored. Any exception stops the rest of the pass and is logged, so later steps
 * are skipped until the next run.
 */
package com.beltalio.spear.app.timertask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.app.api.ActionsExecutor;
import com.beltalio.spear.app.api.Analyzer;
import com.beltalio.spear.app.api.ElementsService;
import com.beltalio.spear.app.api.Logger;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.model.Action;
import com.beltalio.spear.model.Condition;
import com.beltalio.spear.model.Scheduler;
import com.beltalio.spear.model.Trigger;
import com.beltalio.spear.model.enums.ElementType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActionsExecution extends TimerTask {
	@Autowired
	private Analyzer analyzer;
	@Autowired
	private DatabaseService databaseService;
	@Autowired
	private Logger logger;
	@Autowired
	private ActionsExecutor actionsExecutor;
	@Autowired
	private ElementsService elementsService;

	public void run() {
		try {
			// Analyzed result per condition; the lookups below depend on Condition equality and
			// hashing.
			HashMap<Condition, Boolean> analyzedConditionsList = analyzer.getAnalyzedConditions();
			List<Action> activeActions = new ArrayList<Action>();
			DatabaseQueryDetails dqd = new DatabaseQueryDetails();
			// Only enabled actions are candidates for execution.
			dqd.addFilter("enabled", FilterOperator.EQ, true);

			for (Action a : databaseService.search(Action.class, dqd)) {
				if (a.isAlwaysActive()) {
					activeActions.add(a);
					continue;
				} else {
					// One true condition is enough to select the action; the contains check keeps
					// it from being added twice when several of its conditions are true.
					for (Condition c : a.getConditions()) {
						if (analyzedConditionsList.containsKey(c)) {
							if (analyzedConditionsList.get(c) && !activeActions.contains(a)) {
								activeActions.add(a);
							}
						} else {
							// A condition missing from the analyzed map is only logged and does
							// not select the action.
							logger.info("Condition for action(" + a.getName() + ") is invalid!");
						}
					}
				}
			}

			// Execution happens before any state is recorded, so a failure here leaves this pass
			// without state records.
			actionsExecutor.execute(activeActions);
			updateTriggersStateChanges(analyzer.getAnalyzedTriggers());
			updateSchedulersStateChanges(analyzer.getAnalyzedSchedulers());
			updateConditionsStateChanges(analyzedConditionsList);
			updateActionsStateChanges(activeActions);
		} catch (Exception ex) {
			logger.error("Uknown ActionsExecution timer exception: " + ex.getMessage());
			ex.printStackTrace();
		}
	}


	/**
	 * A change is stored when no earlier state exists or the state flipped: last true and now
	 * false stores false, while true and true stores nothing.
	 */
	private void updateTriggersStateChanges(HashMap<Trigger, Boolean> analyzedTriggersList) {
		for(Map.Entry<Trigger, Boolean> analyzedTrigger : analyzedTriggersList.entrySet()) {
        	Trigger t = analyzedTrigger.getKey();
        	Boolean currentState = analyzedTrigger.getValue();
			Boolean lastState = elementsService.getElementLastState(t.getId(), ElementType.TRIGGER);

			if (lastState == null || !currentState.equals(lastState)) {
				elementsService.addStateChange(t.getId(), ElementType.TRIGGER, currentState, null);
			}
		}
	}


	private void updateSchedulersStateChanges(HashMap<Scheduler, Boolean> analyzedSchedulersList) {
		for(Map.Entry<Scheduler, Boolean> analyzedScheduler : analyzedSchedulersList.entrySet()) {
        	Scheduler s = analyzedScheduler.getKey();
        	Boolean currentState = analyzedScheduler.getValue();
			Boolean lastState = elementsService.getElementLastState(s.getId(), ElementType.SCHEDULER);

			if (lastState == null || !currentState.equals(lastState)) {
				elementsService.addStateChange(s.getId(), ElementType.SCHEDULER, currentState, null);
			}
		}
	}


	private void updateConditionsStateChanges(HashMap<Condition, Boolean> analyzedConditionsList) {
		for(Map.Entry<Condition, Boolean> analyzedCondition : analyzedConditionsList.entrySet()) {
        	Condition c = analyzedCondition.getKey();
        	Boolean currentState = analyzedCondition.getValue();
			Boolean lastState = elementsService.getElementLastState(c.getId(), ElementType.CONDITION);

			if (lastState == null || !currentState.equals(lastState)) {
				elementsService.addStateChange(c.getId(), ElementType.CONDITION, currentState, null);
			}
		}
	}


	private void updateActionsStateChanges(List<Action> activeActions) {
		// Every stored action is checked, including disabled ones, which are never in
		// activeActions and so are recorded as inactive once they were last seen active.
		for(Action action : databaseService.getAll(Action.class)) {
        	Boolean currentState = activeActions.contains(action);
			Boolean lastState = elementsService.getElementLastState(action.getId(), ElementType.ACTION);

			if (lastState == null || !currentState.equals(lastState)) {
				ObjectMapper mapper = new ObjectMapper();
				ObjectNode jsonDetails = mapper.createObjectNode();
				// The details carry the action name as JSON, e.g. {"actionName":"A"}.
				jsonDetails.put("actionName", action.getName());

				elementsService.addStateChange(action.getId(), ElementType.ACTION, currentState, jsonDetails.toString());
			}
		}
	}
}
