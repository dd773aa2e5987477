/*
 * Declares the operations on network-programming elements that the executor and the state updater
 * share: creating, updating and deleting actions, reordering condition priorities, checking names
 * and keywords, validating a condition's boolean expression, and reading or appending each
 * element's history of state changes.
 */
package com.beltalio.spear.businesslogic.networkprogramming.api;

import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.Condition;
import com.beltalio.spear.domain.entity.Element;
import com.beltalio.spear.domain.entity.StateChange;
import com.beltalio.spear.domain.entity.enums.ElementType;

import java.util.List;

public interface ElementsService {
	Action createAction(Action source);

	Action updateAction(Action source);

	void deleteAction(Action source);

	void moveAllConditionsPriorityUp(Long priority);

	void moveConditionPriorityUp(Condition source) throws Exception;

	void moveConditionPriorityDown(Condition source) throws Exception;

	Boolean checkNameExistence(String name);

	Boolean isNameUsed(String name);

	Boolean isNameUsedInCondition(String name, Condition condition);

	Boolean isConditionUsed(Long conditionId);

	Boolean isCondition(String name);

	/**
	 * In ElementsServiceImpl this returns null for a valid expression and a readable error message
	 * otherwise.
	 */
	String testConditionExpression(Condition source);

	Boolean getElementLastStateSafe(Long elementId);

	void addStateChange(Element element, Boolean state);

	List<String> getNamesUsedInConditionalExpression(String expression);

	List<StateChange> getElementStateChanges(Long elementId);

	void deleteElementStateChanges(Element source);

	Boolean getElementLastState(Long elementId);

	Element getElementByName(String name);

	Element getElement(Long elementId, ElementType elementType);

	boolean isKeyword(String string);
}
