/*
 * Turns analysed action states into side effects by comparing each one with the action's last
 * recorded state, so that an action starts or stops only when its state changes.
 */
package com.beltalio.spear.businesslogic.networkprogramming.impl;

import com.beltalio.spear.businesslogic.networkprogramming.api.ElementsService;
import com.beltalio.spear.domain.entity.Action;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActionsExecutor {
	private final ActionsManager actionsManager;
	private final ElementsService elementsService;

	@Autowired
	public ActionsExecutor(ActionsManager actionsManager, ElementsService elementsService) {
		this.actionsManager = actionsManager;
		this.elementsService = elementsService;
	}

	/**
	 * The last states must be read before the new states are stored; once they are stored, each
	 * last state equals its new one and nothing fires.
	 */
	public void execute(Map<Action, Boolean> analyzedActions) {
		analyzedActions
				.forEach((action, state) -> {
					Boolean lastState = elementsService.getElementLastState(action.getId());
					boolean execute = state != lastState;
					if (execute) {
						if (state)
							actionsManager.activateAction(action);
						else {
							// An action with no history that evaluates false was never started, so
							// nothing is deactivated.
							if (lastState != null)
								actionsManager.deactivateAction(action);
						}
					}
				});
	}
}
