/*
 * Declares three queries, each returning a map from a trigger, scheduler or condition to its
 * current boolean state.
 */
package com.beltalio.spear.app.api;

import com.beltalio.spear.model.Condition;
import com.beltalio.spear.model.Scheduler;
import com.beltalio.spear.model.Trigger;

import java.util.HashMap;

public interface Analyzer
{
    public HashMap<Trigger, Boolean> getAnalyzedTriggers();
    
    public HashMap<Scheduler, Boolean> getAnalyzedSchedulers();
    
    public HashMap<Condition, Boolean> getAnalyzedConditions();
}
