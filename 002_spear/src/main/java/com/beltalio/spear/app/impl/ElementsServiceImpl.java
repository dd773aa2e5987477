/*
 * Manages named elements used in boolean condition expressions. Conditions are ordered by a
 * priority number, where a lower number means a higher priority. An expression may name triggers,
 * schedulers and conditions with a lower priority number than its own. Names are found as \w+
 * tokens. testConditionExpression checks each token against stored elements and priorities, checks
 * the allowed characters, then evaluates the expression in a BeanShell interpreter with each
 * permitted name bound to true. The move methods swap a condition's priority with the neighbouring
 * one and refuse swaps that would place a referenced condition after its user. State changes are
 * stored per element id and type and are read newest first.
 */
package com.beltalio.spear.app.impl;

import bsh.EvalError;
import bsh.Interpreter;

import com.beltalio.spear.app.api.ElementsService;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.model.Action;
import com.beltalio.spear.model.Condition;
import com.beltalio.spear.model.Element;
import com.beltalio.spear.model.Scheduler;
import com.beltalio.spear.model.StateChange;
import com.beltalio.spear.model.Trigger;
import com.beltalio.spear.model.enums.ElementType;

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

    @Autowired
    private DatabaseService databaseService;
    /**
     * Matched case-insensitively by isKeyword.
     */
    private final String[] keywords = new String[]{"OR", "AND", "NOT", "TRUE", "FALSE"};

    @Override
    public void moveAllConditionsPriorityUp(Long fromPriority) {
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        dqd.addOrder("priority asc");
        List<Condition> conditions = databaseService.search(Condition.class, dqd);

        for (Condition condition:conditions) {
            if (condition.getPriority() >= fromPriority) {
                condition.setPriority(condition.getPriority() - 1);
                databaseService.update(condition);
            }
        }
    }

    @Override
    public void moveConditionPriorityUp(Condition condition) throws Exception{
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();

        // The neighbour above has a priority number one less; for example, 3 swaps with 2.
        Long priority = condition.getPriority() - 1;
        dqd.addFilter("priority", FilterOperator.EQ, priority, null);
        List<Condition> result = databaseService.search(Condition.class, dqd);

        if (result.size() == 0) {
            throw new Exception("This condition has the highest priority!");
        }

        Condition higherCondition = result.get(0);
        // Refused when this condition refers to the one above, because after the swap it would
        // refer to a lower-priority condition.
        if (isNameUsedInCondition(higherCondition.getName(), condition)) {
            throw new Exception(higherCondition.getName() + " is used in " + condition.getName() + "!");
        }

        higherCondition.setPriority(condition.getPriority());
        condition.setPriority(condition.getPriority() - 1);

        databaseService.update(condition);
        databaseService.update(higherCondition);
    }

    @Override
    public void moveConditionPriorityDown(Condition condition) throws Exception {
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();

        Long priority = condition.getPriority() + 1;
        dqd.addFilter("priority", FilterOperator.EQ, priority, null);
        List<Condition> result = databaseService.search(Condition.class, dqd);

        if (result.size() == 0) {
            throw new Exception("This condition has the lowest priority!");
        }

        Condition lowerCondition = result.get(0);
        // Mirror of the upward case: refused when the lower condition refers to this one.
        if (isNameUsedInCondition(condition.getName(), lowerCondition)) {
            throw new Exception(condition.getName() + " is used in " + lowerCondition.getName() + "!");
        }

        lowerCondition.setPriority(condition.getPriority());
        condition.setPriority(condition.getPriority() + 1);

        databaseService.update(condition);
        databaseService.update(lowerCondition);
    }

    @Override
    public Boolean checkNameExistence(String name) {
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        dqd.addFilter("name", FilterOperator.EQ, name, null);
        // Matches any Element type, not only conditions.
        return databaseService.search(Element.class, dqd).size() != 0;
    }

    @Override
    public Boolean isNameUsed(String name) {
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        dqd.addOrder("priority asc");
        List<Condition> conditions = databaseService.search(Condition.class, dqd);

        for (Condition condition : conditions) {
            // A token is a whole \w+ run, so a name matches only as a full word; for example, abc
            // is not found in abcd.
            Matcher m = Pattern.compile("\\w+").matcher(condition.getExpression());
            while (m.find()) {
                final String match = m.group();
                if (match.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Boolean isNameUsedInCondition(String name, Condition condition) {
        Matcher m = Pattern.compile("\\w+").matcher(condition.getExpression());

        while (m.find()) {
            final String match = m.group();
            if (match.equals(name)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Boolean isConditionUsed(Long id) {
        List<Action> actions = databaseService.getAll(Action.class);
        for (Action a : actions) {
            for(Condition condition:a.getConditions()) {
                if (condition.getId().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Boolean isCondition(String name) {
        // isInstance is false for null, so an unknown name gives false.
        return Condition.class.isInstance(getElementByName(name));
    }

    @Override
    public String testConditionExpression(Condition condition) {
        Matcher m = Pattern.compile("\\w+").matcher(condition.getExpression());

        while(m.find()) {
            final String match = m.group();
            // Tokens true and false are skipped in any letter case.
            if (!match.toLowerCase().equals("true") && !match.toLowerCase().equals("false")) {
                // Stops at the first token with a problem and returns its message; null comes back
                // only when every check passes.
                if (!checkNameExistence(match)) {
                    return "Element with name " + match + " does not exist";
                }

                if (condition.getName().equals(match)) {
                    return "Can not use condition in its own conditional expression";
                }

                if (isCondition(match)) {
                    Condition c = (Condition) getElementByName(match);
                    // A referenced condition with a larger priority number is refused, because it
                    // would rank after this one.
                    if (c != null && c.getPriority() > condition.getPriority()) {
                        return c.getName() + " has lower priority than " + condition.getName();
                    }
                }
            }
        }

        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        dqd.addOrder("priority asc");
        List<Condition> conditions = databaseService.search(Condition.class, dqd);
        List<Trigger> triggers = databaseService.getAll(Trigger.class);
        List<Scheduler> schedulers = databaseService.getAll(Scheduler.class);

        // Allows only word characters, whitespace, parentheses and & | ! ^ =, and refuses a word
        // followed by an opening parenthesis, so no token can appear as a method call.
        if (!condition.getExpression().matches("[\\w\\s()&|!^=]*")
                || Pattern.compile("\\w\\s*\\(").matcher(condition.getExpression()).find()) {
            return "Expression may contain only element names, true, false, parentheses and boolean operators";
        }
        Interpreter interpreter = new Interpreter();
        try {
            // Triggers and schedulers are all bound, but only conditions before this one in
            // ascending priority; the loop stops at the first condition with an equal or larger
            // number.
            for(Trigger t:triggers) {
                interpreter.set(t.getName(), true);
            }
            for (Condition c : conditions) {
                if (c.getPriority() >= condition.getPriority()) {
                    break;
                }
                interpreter.set(c.getName(), true);
            }

            for(Scheduler s:schedulers) {
                interpreter.set(s.getName(), true);
            }

            // With every name true this only checks form and type; for example, a && !b evaluates
            // to false and still passes.
            final Object o = interpreter.eval(condition.getExpression());
            if (Boolean.class.isInstance(o))
            {
                return null;
            }
            else {
                return "Result of condition is not boolean";
            }
        } catch (EvalError e) {
            return "Error occurred when trying to parse expression: " + e.getMessage();
        }
    }

    @Override
    public List<StateChange> getElementStateChanges(Long id, ElementType elementType) {
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        dqd.addFilter("elementId", FilterOperator.EQ, id);
        dqd.addFilter("elementType", FilterOperator.EQ, elementType);
        // Newest first, so index 0 is the latest state.
        dqd.addOrder("time desc");
        return databaseService.search(StateChange.class, dqd);
    }

    @Override
    public void deleteElementStateChanges(Long id, ElementType elementType) {
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        dqd.addFilter("elementId", FilterOperator.EQ, id);
        dqd.addFilter("elementType", FilterOperator.EQ, elementType);
        databaseService.delete(StateChange.class, dqd);
    }

    @Override
    public Boolean getElementLastState(Long id, ElementType elementType) {
        List<StateChange> stateChanges = getElementStateChanges(id, elementType);
        if (stateChanges.size() > 0) {
            return stateChanges.get(0).getState();
        }
        else {
            // Null means the element has no recorded state change.
            return null;
        }
    }

    @Override
    public Boolean getElementLastStateSafe(Long id, ElementType elementType) {
        Boolean state = getElementLastState(id, elementType);
        // No history counts as false.
        return (state == null) ? false : state;
    }

    @Override
    public void addStateChange(Long id, ElementType type, Boolean state, String details) {
        // The time is rounded to the nearest second; the details argument is not passed to the
        // StateChange.
        StateChange sc = new StateChange(id, type, state, DateUtils.round(new Date(), Calendar.SECOND));
        databaseService.save(sc);
    }

    @Override
    public List<String> getNamesUsedInConditionalExpression(String expr) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\w+").matcher(expr);
        while (m.find()) {
            final String match = m.group();
            names.add(match);
        }
        return names;
    }

    @Override
    public Element getElementByName(String name) {
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        // Returns the first element with this name, or null when none matches.
        dqd.addFilter("name", FilterOperator.EQ, name);
        List<Element> result = databaseService.search(Element.class, dqd);
        if (result.size() > 0) {
            return result.get(0);
        }
        else {
            return null;
        }
    }

    @Override
    public boolean isKeyword(String name) {
        for (String keyword:keywords) {
            if (name.toUpperCase().equals(keyword)) {
                return true;
            }
        }
        return false;
    }
}
