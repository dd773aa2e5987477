/*
 * Restores flows when a switch connects. On a DATAPATH_CONNECTED event it loads the ADD_FLOW
 * actions stored for that switch and reactivates, through the actions executor, those whose last
 * recorded state as an ACTION element is true. Other datapath events and all queue events are
 * ignored.
 */
package com.beltalio.spear.app.listener;

import com.hp.of.ctl.DataPathEvent;
import com.hp.of.ctl.DataPathListener;
import com.hp.of.ctl.OpenflowEventType;
import com.hp.of.ctl.QueueEvent;
import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.app.api.ActionsExecutor;
import com.beltalio.spear.app.api.ElementsService;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.deviceinfoprovider.api.DeviceInfoProvider;
import com.beltalio.spear.model.Action;
import com.beltalio.spear.model.enums.ActionType;
import com.beltalio.spear.model.enums.ElementType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpearDataPathListener implements DataPathListener {

    @Autowired
    private DatabaseService databaseService;
    @Autowired
    private ElementsService elementsService;
    @Autowired
    private DeviceInfoProvider deviceInfoProvider;
    @Autowired
    private ActionsExecutor actionsExecutor;

    @Override
    public void event(DataPathEvent dpEvent) {
        switch ((OpenflowEventType) dpEvent.type()) {
            case DATAPATH_CONNECTED:
                DataPathId dpid;
                dpid = dpEvent.dpid();
                DatabaseQueryDetails dqd = new DatabaseQueryDetails();
                // The switch entity is looked up by the event's datapath id, so only actions bound
                // to the connecting switch are replayed.
                dqd.addFilter("switchEntity", FilterOperator.EQ, databaseService.findSwitchByDpid(dpid));
                dqd.addFilter("type", FilterOperator.EQ, ActionType.ADD_FLOW);
                List<Action> addFlowActions = databaseService.search(Action.class, dqd);
                for (Action action : addFlowActions) {
                    // Boolean.TRUE.equals treats a null last state as off, so actions with no
                    // recorded state are not activated when the switch connects.
                    if (Boolean.TRUE.equals(elementsService.getElementLastState(action.getId(), ElementType.ACTION))) {
                        actionsExecutor.activateAction(action);
                    }
                }

                break;
            default:
                break;
        }
    }

    public void queueEvent(QueueEvent queueEvent) {

    }
}
