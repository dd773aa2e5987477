/*
 * Re-activates a switch's stored ADD_FLOW actions when that switch reports READY, but only once
 * the application start hook has run. On a READY event it looks up the switch entity by its DPID
 * and searches for ADD_FLOW actions bound to that switch. Each action whose last recorded element
 * state is true is passed to ActionsManager for activation. Any exception in this path is caught
 * and logged, so it does not leave the listener. The spearStarted flag is the only state shared
 * between the two handlers: it starts false and is set by afterSpearStart.
 */
package com.beltalio.spear.businesslogic.networkprogramming.listener;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.networkprogramming.api.ElementsService;
import com.beltalio.spear.businesslogic.networkprogramming.impl.ActionsManager;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.domain.annotation.AfterSpearStart;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.enums.ActionType;
import com.beltalio.spear.domain.event.DirectSwitchEvent;
import com.beltalio.spear.manager.api.SpearManager;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
public class NetworkProgrammingSwitchEventListener {
    private final DatabaseService databaseService;
    private final ElementsService elementsService;
    private final ActionsManager actionsManager;
    private final SpearManager spearManager;
    /**
     * While false, handleSwitchEvent returns without doing anything, so switch events that arrive
     * before startup completes are dropped, not queued.
     */
    private boolean spearStarted;

    @Autowired
    public NetworkProgrammingSwitchEventListener(DatabaseService databaseService, ElementsService elementsService, ActionsManager actionsManager, SpearManager spearManager) {
        this.spearStarted = false;
        this.databaseService = databaseService;
        this.elementsService = elementsService;
        this.actionsManager = actionsManager;
        this.spearManager = spearManager;
    }

    /**
     * Opens the gate for handleSwitchEvent; READY events received after this call start
     * re-activating actions.
     */
    @AfterSpearStart
    @Order(8)
    public void afterSpearStart() {
        this.spearStarted = true;
    }

    /**
     * Only READY events are acted on; every other event type reaches the default branch and is
     * ignored.
     */
    @EventListener
    @Order(4)
    public void handleSwitchEvent(DirectSwitchEvent event) {
        if (this.spearStarted) {
            switch (event.getSwitchEventType()) {
                case READY:
                    DatabaseQueryDetails dqd;
                    SwitchEntity switchEntity;
                    List<Action> addFlowActions;
                    try {
                        DataPathId dpid = event.getDataPathId();
                        dqd = new DatabaseQueryDetails();
                        this.databaseService.findSwitchByDpid(dpid);
                        SwitchEntity se = this.databaseService.findSwitchByDpid(dpid);
                        LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.SE01A, "activateAction when switch READY +++ START, Switch Entity: {}, {}, {}", new Object[]{se == null ? null : se.getClass(), se == null ? null : se.getId(), se});
                        switchEntity = this.databaseService.findSwitchByDpid(dpid);
                        // With no stored switch for this DPID, or while the application is
                        // deactivated, no action is re-activated.
                        if (switchEntity != null && spearManager.isApplicationActive()) {
                            // The search is narrowed to actions whose switchEntity is this switch
                            // and whose type is ADD_FLOW, so actions of other types or other
                            // switches are never re-activated here.
                            dqd.addFilter("switchEntity", FilterOperator.EQ, switchEntity);
                            dqd.addFilter("type", FilterOperator.EQ, ActionType.ADD_FLOW);
                            addFlowActions = this.databaseService.search(Action.class, dqd);

                            for (Action action : addFlowActions) {
                                // Boolean.TRUE.equals treats a null last state like false, so an
                                // action with no recorded state is skipped rather than failing on
                                // unboxing.
                                if (Boolean.TRUE.equals(elementsService.getElementLastState(action.getId())))
                                    actionsManager.activateAction(action);
                            }
                            LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.SE01B, "activateAction when switch READY +++ END, Switch Entity: {}, {}, {}", new Object[]{se.getClass(), se.getId(), se});
                        }

                    } catch (Exception e) {
                        // When the debug-level call returns false, the same message is written
                        // again at notification level.
                        if (!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.SEX02A, "Exception during handleSwitchEvent READY. Switch: {}, {}",
                                new Object[]{event.getDataPathId(), e})) {
                            LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, LogHelper.LogCode.SEX02B, "Exception during handleSwitchEvent READY. Switch: {}, {}",
                                    new Object[]{event.getDataPathId(), e});
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }
}
