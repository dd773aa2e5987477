/*
 * Adds or removes the OpenFlow flow behind an ADD_FLOW action on the switch that the action names.
 * Activation assigns the action a cookie and stores it, and deactivation later uses that stored
 * cookie to find the flow to remove. Failures from the flow layer are logged to the database and
 * are never passed on.
 */
package com.beltalio.spear.businesslogic.networkprogramming.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.flow.classprovider.FlowClassProviderService;
import com.beltalio.spear.businesslogic.flow.database.FlowsManager;
import com.beltalio.spear.businesslogic.flow.model.Flow;
import com.beltalio.spear.businesslogic.networkprogramming.util.OfmFlowModGenerator;
import com.beltalio.spear.dao.repository.api.ActionRepository;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SendFlowModActionsManager {
	private final ControllerService controllerService;
	private final DatabaseLogger databaseLogger;
	private final ActionRepository actionRepository;
	private final OfmFlowModGenerator ofmFlowModGenerator;
	private final FlowClassProviderService flowClassProviderService;
	private final FlowsManager flowsManager;

	@Autowired
	public SendFlowModActionsManager(ControllerService controllerService, DatabaseLogger databaseLogger,
									 ActionRepository actionRepository, OfmFlowModGenerator ofmFlowModGenerator,
									 FlowClassProviderService flowClassProviderService, FlowsManager flowsManager) {
		this.controllerService = controllerService;
		this.databaseLogger = databaseLogger;
		this.actionRepository = actionRepository;
		this.ofmFlowModGenerator = ofmFlowModGenerator;
		this.flowClassProviderService = flowClassProviderService;
		this.flowsManager = flowsManager;
	}

	public void activateSendFlowModAction(Action sendFlowModAction) {
		// Reloads the action so that the cookie is set and saved on the stored entity rather than
		// on the caller's instance.
		Action action = actionRepository.findOne(sendFlowModAction.getId());
		// The cookie is the flow class base plus the action id times 4096. For example, id 3 gives
		// base + 12288.
		long cookie = flowClassProviderService.getNetworkProgrammingActionFlowClass().baseCookie() +
				(action.getId() * 4096L);
		action.setCookie(cookie);
		// The cookie is saved before the flow is sent, so it stays stored even if addFlow fails.
		actionRepository.save(action);

		DataPathId switchDpid = action.getSwitchEntity().getDpid();
		Flow flow = ofmFlowModGenerator.createFlow(action);

		try {
			flowsManager.addFlow(switchDpid, flow, true, true);
		} catch (Exception e) {
			databaseLogger.error("Can not execute action (" +
					action.getName() + "): " + e.getMessage());
		}
	}

	/**
	 * Uses the cookie held by the instance passed in. If no cookie was ever set, the failure
	 * happens inside the try block and is logged like any other error.
	 */
	public void deactivateSendFlowModAction(Action sendFlowModAction) {
		ofmFlowModGenerator.getOfmFlowMod(sendFlowModAction);

		try {
			DataPathId switchDpid = sendFlowModAction.getSwitchEntity().getDpid();
			flowsManager.removeFlow(switchDpid, sendFlowModAction.getCookie().longValue(), true, true);
		} catch (Exception e) {
			databaseLogger.error("Can not remove flow for action (" +
					sendFlowModAction.getName() + "): " + e.getMessage());
		}
	}
}
