/*
 * Evaluates each stored condition's expression with a BeanShell interpreter and records its
 * boolean result. Conditions are processed in ascending priority, and each expression sees the
 * trigger states, the scheduler states and the results of conditions already evaluated as
 * variables named after those elements. An expression that fails to evaluate or yields a
 * non-boolean is logged through the database logger and left out of the result, so callers must
 * treat absence as invalid rather than false.
 */
package com.beltalio.spear.businesslogic.networkprogramming.analyzer.condition;

import bsh.EvalError;
import bsh.Interpreter;

import com.beltalio.spear.dao.repository.api.ConditionRepository;
import com.beltalio.spear.domain.entity.Condition;
import com.beltalio.spear.domain.entity.Scheduler;
import com.beltalio.spear.domain.entity.Trigger;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConditionsAnalyzer {

    private final DatabaseLogger databaseLogger;
    private final ConditionRepository conditionRepository;

    @Autowired
    public ConditionsAnalyzer(DatabaseLogger databaseLogger, ConditionRepository conditionRepository) {
        this.databaseLogger = databaseLogger;
        this.conditionRepository = conditionRepository;
    }

    public Map<Condition, Boolean> getAnalyzedConditions(Map<Trigger, Boolean> analyzedTriggers,
        Map<Scheduler, Boolean> analyzedSchedulers) {
        HashMap<Condition, Boolean> analyzedConditionsList = new HashMap<>();
        // Order matters: a condition can only reference conditions evaluated before it, because
        // later ones are not yet bound as variables.
        List<Condition> conditions = conditionRepository.findAllByOrderByPriorityAsc();

        for (Condition condition : conditions) {
            try {
                // A fresh interpreter per condition keeps variables that one expression assigns
                // from leaking into the next.
                Interpreter interpreter = new Interpreter();
                // Bindings are applied triggers, then schedulers, then conditions, so on a name
                // clash the later kind overwrites the earlier. Example: trigger linkDown=true and
                // scheduler nightly=false make "linkDown && !nightly" evaluate to true.
                for (Map.Entry<Trigger, Boolean> analyzedTrigger : analyzedTriggers.entrySet()) {
                    interpreter.set(analyzedTrigger.getKey().getName(), analyzedTrigger.getValue());
                }
                for (Map.Entry<Scheduler, Boolean> analyzedScheduler : analyzedSchedulers.entrySet()) {
                    interpreter.set(analyzedScheduler.getKey().getName(), analyzedScheduler.getValue());
                }
                for (Map.Entry<Condition, Boolean> analyzedCondition : analyzedConditionsList.entrySet()) {
                    interpreter.set(analyzedCondition.getKey().getName(), analyzedCondition.getValue());
                }
                Object o = interpreter.eval(condition.getExpression());

                // Only Boolean results are stored; a result such as an integer or null is logged
                // and skipped.
                if (Boolean.class.isInstance(o)) {
                    Boolean conditionState = (Boolean) o;
                    analyzedConditionsList.put(condition, conditionState);
                } else {
                    databaseLogger.error("Condition(%s): Result of conditional expression is not boolean",
                        condition.getName());
                }

            } catch (EvalError e) {
                // A parse or evaluation error only skips this condition; the loop goes on with the
                // next one.
                databaseLogger.error("Condition(%s): Error occured when trying to parse conditional expression",
                    condition.getName());
            }
        }

        return analyzedConditionsList;
    }


}
