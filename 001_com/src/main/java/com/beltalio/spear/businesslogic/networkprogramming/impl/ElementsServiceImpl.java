/*
 * Implements element bookkeeping on top of DatabaseService. Conditions form an ordered list by
 * numeric priority, where a lower number means earlier evaluation, and a condition may only refer
 * to conditions ranked before it. Expression checks split expressions into \w+ tokens and finally
 * evaluate them in a BeanShell interpreter with every referenced name bound to true. Each
 * element's state is a list of StateChange rows; the first entry is read as the latest state, and
 * ActionsManager is asked to restart or stop an action whose last state is true.
 */
package com.beltalio.spear.businesslogic.networkprogramming.impl;

import bsh.EvalError;
import bsh.Interpreter;

import com.mysema.query.jpa.impl.JPADeleteClause;
import com.mysema.query.jpa.impl.JPAQuery;
import com.beltalio.spear.businesslogic.networkprogramming.api.ElementsService;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.Condition;
import com.beltalio.spear.domain.entity.Element;
import com.beltalio.spear.domain.entity.QCondition;
import com.beltalio.spear.domain.entity.QElement;
import com.beltalio.spear.domain.entity.QStateChange;
import com.beltalio.spear.domain.entity.Scheduler;
import com.beltalio.spear.domain.entity.StateChange;
import com.beltalio.spear.domain.entity.Trigger;
import com.beltalio.spear.domain.entity.enums.ElementType;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ElementsServiceImpl implements ElementsService {
	private final ActionsManager actionsManager;
	private final DatabaseService databaseService;
	private final DatabaseLogger databaseLogger;
	/**
	 * Compared case-insensitively by isKeyword.
	 */
	private final String[] keywords = { "OR", "AND", "NOT", "TRUE", "FALSE" };

	@Autowired
	public ElementsServiceImpl(ActionsManager actionsManager, DatabaseService databaseService,
							   DatabaseLogger databaseLogger) {
		super();
		this.actionsManager = actionsManager;
		this.databaseService = databaseService;
		this.databaseLogger = databaseLogger;
	}

	public Action createAction(Action action) {
		databaseService.save(action);
		return action;
	}

	public Action updateAction(Action action) {
		// The stored copy is loaded before the update so that restartAction can remove the flow
		// built from the old settings.
		Action oldAction = this.databaseService.get(Action.class, action.getId());
		this.databaseService.update(action);

		Boolean lastState = getElementLastState(action.getId());
		// Only a running action, one whose last state is true, is restarted; a stopped or
		// never-evaluated action is just saved.
		if (lastState != null && lastState)
			actionsManager.restartAction(action, oldAction);

		return action;
	}

	public void deleteAction(Action action) {
		// Uses the safe variant, so an action with no history counts as inactive and is not
		// deactivated.
		if (getElementLastStateSafe(action.getId()))
			actionsManager.deactivateAction(action);

		// State changes refer to their element through the element field, so they are deleted
		// before the action itself.
		deleteElementStateChanges(action);
		this.databaseService.delete(action);
	}

	/**
	 * Shifts every condition whose priority is greater than or equal to the given one down by one
	 * number. For example, priorities 1,2,3,4 with argument 3 become 1,2,2,3 for the last two,
	 * which closes a gap left at 2. The ascending order does not affect the result.
	 */
	public void moveAllConditionsPriorityUp(Long priority) {
		QCondition qCondition = QCondition.condition;
		List<Condition> conditions = this.databaseService
				.getQuery()
				.from(qCondition)
				.orderBy(qCondition.priority.asc())
				.list(qCondition);
		for (Condition condition : conditions) {
			if (condition.getPriority() >= priority) {
				condition.setPriority(condition.getPriority() - 1);
				this.databaseService.update(condition);
			}
		}
	}

	/**
	 * Swaps priorities with the condition at p-1. For example, if the condition is at 3 and the
	 * other is at 2, they end at 2 and 3. The swap is refused if this condition's expression names
	 * the one above, because after the swap that one would be evaluated later.
	 */
	public void moveConditionPriorityUp(Condition condition) throws Exception {
		QCondition qCondition = QCondition.condition;
		Condition higherCondition = this.databaseService
				.getQuery()
				.from(qCondition)
				.where(qCondition.priority.eq(condition.getPriority() - 1))
				.uniqueResult(qCondition);
		if (higherCondition != null) {
			// if higherCondition name is used in condition, throw error
			if (isNameUsedInCondition(higherCondition.getName(), condition)) {
				throw new Exception(higherCondition.getName() + " is used in "
						+ condition.getName() + "!");
			}

			// The other condition's new number is set before this one's is changed, because it
			// reads the original value.
			higherCondition.setPriority(condition.getPriority());
			condition.setPriority(condition.getPriority() - 1);
			this.databaseService.update(condition);
			this.databaseService.update(higherCondition);
		} else
			throw new Exception("This condition has the highest priority!");
	}

	/**
	 * Mirror of moveConditionPriorityUp. It swaps with p+1 and is refused if the lower condition's
	 * expression uses this condition's name.
	 */
	public void moveConditionPriorityDown(Condition condition) throws Exception {
		QCondition qCondition = QCondition.condition;
		Condition lowerCondition = this.databaseService
				.getQuery()
				.from(qCondition)
				.where(qCondition.priority.eq(condition.getPriority() + 1))
				.uniqueResult(qCondition);
		if (lowerCondition != null) {
			//if condition name is used in lowerCondition, throw error
			if (isNameUsedInCondition(condition.getName(), lowerCondition)) {
				throw new Exception(condition.getName() + " is used in "
						+ lowerCondition.getName() + "!");
			}

			lowerCondition.setPriority(condition.getPriority());
			condition.setPriority(condition.getPriority() + 1);
			this.databaseService.update(condition);
			this.databaseService.update(lowerCondition);
		} else
			throw new Exception("This condition has the lowest priority!");
	}

	public Boolean checkNameExistence(String name) {

		QElement qElement = QElement.element;
		// Searches all element kinds, so a name is unique across schedulers, triggers, conditions
		// and actions.
		return this.databaseService.getQuery().from(qElement)
				.where(qElement.name.eq(name)).exists();
	}

	/**
	 * True if any condition expression contains the name as a whole \w+ token, compared
	 * case-sensitively. A name A does not match inside AB.
	 */
	public Boolean isNameUsed(String name) {
		QCondition qCondition = QCondition.condition;
		List<Condition> conditions = this.databaseService
				.getQuery()
				.from(qCondition)
				.orderBy(qCondition.priority.asc())
				.list(qCondition);
		for (Condition condition : conditions) {
			Matcher m = Pattern.compile("\\w+").matcher(
					condition.getExpression());
			while (m.find()) {
				String match = m.group();
				if (match.equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	public Boolean isNameUsedInCondition(String name, Condition condition) {
		Matcher m = Pattern.compile("\\w+").matcher(condition.getExpression());
		while (m.find()) {
			String match = m.group();
			if (match.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans every action's linked conditions in memory and returns true on the first id match.
	 */
	public Boolean isConditionUsed(Long id) {
		List<Action> actions = this.databaseService.getAll(Action.class);

		for (Action a : actions) {
			for (Condition condition : a.getConditions()) {
				if (condition.getId().equals(id)) {
					return true;
				}
			}
		}

		return false;
	}

	public Boolean isCondition(String name) {
		// A missing name gives null, and isInstance then returns false.
		return Condition.class.isInstance(this.getElementByName(name));
	}

	/**
	 * Returns null when the expression is valid and the first problem found otherwise. Each token
	 * other than true/false, compared case-insensitively, must name an existing element other than
	 * the condition itself. A referenced condition must not have a larger priority number. The
	 * expression is then evaluated as a trial.
	 */
	public String testConditionExpression(Condition source) {
		Matcher m = Pattern.compile("\\w+").matcher(source.getExpression());
		while (m.find()) {
			String match = m.group();
			if (!match.toLowerCase().equals("true")
					&& !match.toLowerCase().equals("false")) {
				if (!this.checkNameExistence(match))
					return "Element with name " + match + " does not exist";
				else if (source.getName().equals(match))
					// condition cannot use itself in its expression
					return "Can not use condition in its own conditional expression";
				else if (this.isCondition(match)) {
					Condition c = (Condition) this.getElementByName(match);
					if (c != null) {
						if (c.getPriority() > source.getPriority())
							// condition that has lower prority cannot be used,
							// because when evaluating this condition, lower
							// priority conditions still don't have their value
							return c.getName()
									+ " has lower priority than "
									+ source.getName();
					}
				}
			}
		}

		QCondition qCondition = QCondition.condition;
		List<Condition> conditions = this.databaseService
				.getQuery()
				.from(qCondition)
				.orderBy(qCondition.priority.asc())
				.list(qCondition);
		List<Trigger> triggers = this.databaseService.getAll(Trigger.class);
		List<Scheduler> schedulers = this.databaseService
				.getAll(Scheduler.class);
		// Whitelists word characters, whitespace, parentheses and & | ! ^ =, and rejects any word
		// directly followed by "(". The interpreter therefore sees only names, literals and
		// operators, with no method calls.
		if (!source.getExpression().matches("[\\w\\s()&|!^=]*")
				|| Pattern.compile("\\w\\s*\\(").matcher(source.getExpression()).find())
			return "Expression may contain only element names, true, false, parentheses and boolean operators";
		// Every referenced name is bound to true, so only syntax and the type of the result are
		// checked. For example, "T1 && (C1 || !S1)" gives Boolean true and is accepted.
		Interpreter i = new Interpreter();
		try {

			// stavi sve triggere u expression sa vrijendosti true
			for (Trigger t : triggers) {
				i.set(t.getName(), true);
			}

			// stavi sve conditione u expression
			for (Condition c : conditions) {
				// uzmi sve condition prioriteta manjeg od source.priority
				if (c.getPriority() >= source.getPriority())
					break;

				i.set(c.getName(), true);
			}

			// stavi sve schedulere u expression sa vrijendosti true (da odradi
			// eval)
			for (Scheduler s : schedulers) {
				i.set(s.getName(), true);
			}

			Object o = i.eval(source.getExpression());
			if (Boolean.class.isInstance(o))
				return null;

			return "Result of condition is not boolean";

		} catch (EvalError e) {
			return "Error occurred when trying to parse expression: "
					+ e.getMessage();
		}
	}

	public List<StateChange> getElementStateChanges(Long elementId) {
		return this.databaseService.getElementStateChanges(elementId);
	}

	public void deleteElementStateChanges(Element source) {
		QStateChange qStateChange = QStateChange.stateChange;
		JPADeleteClause deleteClause = this.databaseService
				.getDeleteQuery(qStateChange)
				.where(qStateChange.element.eq(source));
		this.databaseService.execute(deleteClause);
	}

	public Boolean getElementLastState(Long elementId) {
		// Returns the state of the first entry in the history, or null when the element has never
		// had a state recorded.
		List<StateChange> stateChanges = this.getElementStateChanges(elementId);
		if (stateChanges.size() > 0) {
			return stateChanges.get(0).getState();
		}

		return null;
	}

	public Boolean getElementLastStateSafe(Long elementId) {

		Boolean state = this.getElementLastState(elementId);

		// Maps "no history" to false for callers that need a plain true or false.
		return state == null ? false : state;

	}

	public void addStateChange(Element element, Boolean state) {
		// DateUtils.round rounds the timestamp to the nearest second. For example, 10:00:00.600 is
		// stored as 10:00:01.
		StateChange sc = new StateChange(element, state, DateUtils.round(
				new Date(), Calendar.SECOND));

		this.databaseService.save(sc);

		databaseLogger.elementStateChange(element, state);
	}

	/**
	 * Returns every \w+ token in order, keeping duplicates and literals. For example, "A && (B ||
	 * A)" gives [A, B, A].
	 */
	public List<String> getNamesUsedInConditionalExpression(String expr) {
		List<String> names = new ArrayList<String>();

		Matcher m = Pattern.compile("\\w+").matcher(expr);
		while (m.find()) {
			String match = m.group();
			names.add(match);
		}

		return names;
	}

	public Element getElementByName(String name) {
		QElement qElement = QElement.element;
		return this.databaseService.getQuery().from(qElement)
				.where(qElement.name.eq(name)).uniqueResult(qElement);
	}

	public Element getElement(Long elementId, ElementType elementType) {

		// Enum values without a case fall through to null. A null type fails with a
		// NullPointerException when the switch runs.
		switch (elementType) {
			case SCHEDULER:
				return this.databaseService.get(Scheduler.class, elementId);
			case TRIGGER:
				return this.databaseService.get(Trigger.class, elementId);
			case CONDITION:
				return this.databaseService.get(Condition.class, elementId);
			case ACTION:
				return this.databaseService.get(Action.class, elementId);
		}

		return null;
	}

	@Override
	public boolean isKeyword(String name) {
		for (String keyword : this.keywords) {
			if (name.toUpperCase().equals(keyword)) {
				return true;
			}
		}
		return false;
	}

}
