/*
 * Holds one result of element analysis: four maps that pair each trigger, scheduler, condition and
 * action with a Boolean state. The constructor keeps the maps it is given without copying them or
 * checking them for null. The getters return those same instances, so a change made through one
 * getter is seen by every holder of this object.
 */
package com.beltalio.spear.businesslogic.networkprogramming.model;

import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.Condition;
import com.beltalio.spear.domain.entity.Scheduler;
import com.beltalio.spear.domain.entity.Trigger;

import java.util.Map;

/**
 * Class representing Analyzed Elements
 * <p>
 * Represents a state of all elements and their relations
 */
public class AnalyzedElements {
  /**
   * Keyed by Trigger entities, so lookups depend on how Trigger implements equals and hashCode;
   * the same holds for the other three maps.
   */
  private Map<Trigger, Boolean> analyzedTriggers;
  private Map<Scheduler, Boolean> analyzedSchedulers;
  private Map<Condition, Boolean> analyzedConditions;
  private Map<Action, Boolean> analyzedActions;

  public AnalyzedElements(Map<Trigger, Boolean> analyzedTriggers, Map<Scheduler, Boolean> analyzedSchedulers, Map<Condition, Boolean> analyzedConditions, Map<Action, Boolean> analyzedActions) {
    this.analyzedTriggers = analyzedTriggers;
    this.analyzedSchedulers = analyzedSchedulers;
    this.analyzedConditions = analyzedConditions;
    this.analyzedActions = analyzedActions;
  }

  public Map<Trigger, Boolean> getAnalyzedTriggers() {
    return this.analyzedTriggers;
  }

  public Map<Scheduler, Boolean> getAnalyzedSchedulers() {
    return this.analyzedSchedulers;
  }

  public Map<Condition, Boolean> getAnalyzedConditions() {
    return this.analyzedConditions;
  }

  public Map<Action, Boolean> getAnalyzedActions() {
    return this.analyzedActions;
  }

  @Override
  public String toString() {
    // Prints the trigger, scheduler and condition maps; the action map is not included in the
    // text.
    return "AnalyzedElements{" +
      "analyzedTriggers=" + analyzedTriggers +
      ", analyzedSchedulers=" + analyzedSchedulers +
      ", analyzedConditions=" + analyzedConditions +
      '}';
  }
}
