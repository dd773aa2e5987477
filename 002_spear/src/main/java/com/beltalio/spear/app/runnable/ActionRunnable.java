/*
 * Carries one action change to ActionsExecutor's internal methods when run, choosing by run type:
 * activate, deactivate, or for a restart deactivate the old action and then activate the new one.
 */
package com.beltalio.spear.app.runnable;

import com.beltalio.spear.app.api.ActionsExecutor;
import com.beltalio.spear.model.Action;
import com.beltalio.spear.model.enums.ActionRunType;

public class ActionRunnable implements Runnable {
	private Action action;
	private Action oldAction;
	private ActionRunType runType;
	private ActionsExecutor actionsExecutor;

	public ActionRunnable(Action action, ActionRunType runType, ActionsExecutor actionsExecutor) {
		this.action = action;
		this.runType = runType;
		this.actionsExecutor = actionsExecutor;
	}

	/**
	 * oldAction is read only for RESTART; the three-argument constructor leaves it null.
	 */
	public ActionRunnable(Action action, Action oldAction, ActionRunType runType, ActionsExecutor actionsExecutor) {
		this(action, runType, actionsExecutor);
		this.oldAction = oldAction;
	}

	@Override
	public void run() {
		switch (runType) {
			case ACTIVATION:
				actionsExecutor.activateActionInternal(action);
				break;
			case DEACTIVATION:
				actionsExecutor.deactivateActionInternal(action);
				break;
			case RESTART:
				// The old definition is deactivated before the new one is activated, so both are
				// never active together.
				actionsExecutor.deactivateActionInternal(oldAction);
				actionsExecutor.activateActionInternal(action);
				break;
			default:
				// Any other run type does nothing.
				break;
		}
	}
}
