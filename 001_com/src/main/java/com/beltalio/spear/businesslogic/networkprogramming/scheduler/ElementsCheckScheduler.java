/*
 * Runs the element check on a fixed delay. Each run takes one analysis snapshot, executes the
 * actions based on the analyzed action states, and then stores the state changes from the same
 * snapshot. The delay comes from the elementchecker.interval property and is counted from the end
 * of the previous run. The first run starts 20025 ms after the scheduler is set up.
 */
package com.beltalio.spear.businesslogic.networkprogramming.scheduler;

import com.beltalio.spear.businesslogic.networkprogramming.analyzer.ElementsAnalyzer;
import com.beltalio.spear.businesslogic.networkprogramming.impl.ActionsExecutor;
import com.beltalio.spear.businesslogic.networkprogramming.impl.StateChangesUpdater;
import com.beltalio.spear.businesslogic.networkprogramming.model.AnalyzedElements;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/** Scheduler class */
@Service
public class ElementsCheckScheduler {
  private final ElementsAnalyzer elementsAnalyzer;
  private final ActionsExecutor actionsExecutor;
  private final StateChangesUpdater stateChangesUpdater;

  /**
   * Constructor
   *
   * @param elementsAnalyzer ElementsAnalyzer
   * @param actionsExecutor  ActionsExecutor
   */
  @Autowired
  public ElementsCheckScheduler(ElementsAnalyzer elementsAnalyzer, ActionsExecutor actionsExecutor, StateChangesUpdater stateChangesUpdater) {
    this.elementsAnalyzer = elementsAnalyzer;
    this.actionsExecutor = actionsExecutor;
    this.stateChangesUpdater = stateChangesUpdater;
  }

  /** Check elements and execute appropriate actions */
  @Scheduled(fixedDelayString = "${elementchecker.interval}", initialDelay = 20025)
  public void checkElements() {
    AnalyzedElements analyzedElements = this.elementsAnalyzer.getAnalyzedElements();

    // The executor receives only the action map. The updater receives the whole snapshot and runs
    // after execution, so both work on the same analysis taken above.
    this.actionsExecutor.execute(analyzedElements.getAnalyzedActions());
    this.stateChangesUpdater.updateStateChanges(analyzedElements);
  }
}
