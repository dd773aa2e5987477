/*
 * Runs the effects of an action. Activation adds a flow for ADD_FLOW actions and then always runs
 * the log and e-mail step. Deactivation only removes the flow, so nothing is logged or mailed when
 * an action stops.
 */
package com.beltalio.spear.businesslogic.networkprogramming.impl;

import com.beltalio.spear.domain.entity.Action;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ActionsManager {

	private final LoggerActionsManager loggerActionsManager;
	private final SendFlowModActionsManager sendFlowModActionsManager;

	@Autowired
	public ActionsManager(LoggerActionsManager loggerActionsManager, SendFlowModActionsManager sendFlowModActionsManager) {
		this.loggerActionsManager = loggerActionsManager;
		this.sendFlowModActionsManager = sendFlowModActionsManager;
	}

	/**
	 * When called through the Spring proxy with async support enabled, the call returns at once
	 * and the work runs on the task executor.
	 */
	@Async
	public void activateAction(Action action) {
		activateActionInternal(action);
	}

	@Async
	public void deactivateAction(Action action) {
		deactivateActionInternal(action);
	}

	/**
	 * Calls the private helpers directly, so the old flow is removed before the new one is added
	 * within one task. For example, old action 3 is torn down using its stored cookie, then the
	 * new action 3 gets a fresh cookie.
	 */
	@Async
	public void restartAction(Action newAction, Action oldAction) {
		deactivateActionInternal(oldAction);
		activateActionInternal(newAction);
	}

	private void activateActionInternal(Action action) {

		// Action types other than ADD_FLOW add no flow but still run the log and e-mail step
		// below.
		switch (action.getType()) {
			case ADD_FLOW:
				sendFlowModActionsManager.activateSendFlowModAction(action);
				break;
		}

		loggerActionsManager.executeLogAndEmailAction(action);
	}

	private void deactivateActionInternal(Action action) {
		switch (action.getType()) {
			case ADD_FLOW:
				sendFlowModActionsManager.deactivateSendFlowModAction(action);
				break;
		}
	}

}
