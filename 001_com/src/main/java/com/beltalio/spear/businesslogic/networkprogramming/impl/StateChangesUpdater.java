/*
 * Writes the new states of all analysed elements to their histories: schedulers first, then
 * triggers, conditions and actions. A row is added only when an element has no history or its
 * state differs from the last recorded one, so repeated evaluations with the same result leave the
 * history unchanged.
 */
package com.beltalio.spear.businesslogic.networkprogramming.impl;

import com.beltalio.spear.businesslogic.networkprogramming.api.ElementsService;
import com.beltalio.spear.businesslogic.networkprogramming.model.AnalyzedElements;
import com.beltalio.spear.domain.entity.Element;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StateChangesUpdater {
	private final ElementsService elementsService;

	@Autowired
	public StateChangesUpdater(ElementsService elementsService) {
		this.elementsService = elementsService;
	}

	public void updateStateChanges(AnalyzedElements analyzedElements) {
		updateElementsStateChanges(analyzedElements.getAnalyzedSchedulers());
		updateElementsStateChanges(analyzedElements.getAnalyzedTriggers());
		updateElementsStateChanges(analyzedElements.getAnalyzedConditions());
		updateElementsStateChanges(analyzedElements.getAnalyzedActions());
	}

	private void updateElementsStateChanges(Map<? extends Element, Boolean> analyzedElementsList) {
		analyzedElementsList
				.forEach((element, state) -> {
					Boolean lastState = elementsService.getElementLastState(element.getId());
					// For example, a last state of true with a new state of true adds nothing,
					// while no history with a new state of false adds a row.
					if (lastState == null || !state.equals(lastState)) {
						elementsService.addStateChange(element, state);
					}
				});
	}
}
