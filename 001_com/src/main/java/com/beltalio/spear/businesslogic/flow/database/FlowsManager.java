/*
 * Coordinates flow changes between the switches, through FlowImplementer, and the local
 * FlowsDatabase record. Where both are touched, the switch is updated first and then the database.
 * Boolean flags let callers skip either side. Nothing is rolled back, so if the implementer
 * throws, the database step is never reached and the record stays as it was.
 */
package com.beltalio.spear.businesslogic.flow.database;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.flow.implementer.FlowImplementer;
import com.beltalio.spear.businesslogic.flow.model.Flow;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowsManager {
    private final FlowsDatabase flowsDatabase;
    private final FlowImplementer flowImplementer;

    @Autowired
    public FlowsManager(FlowsDatabase flowsDatabase, FlowImplementer flowImplementer) {
        this.flowsDatabase = flowsDatabase;
        this.flowImplementer = flowImplementer;
    }

    /**
     * The database is updated even when implementNow is false, so it can hold flows not yet
     * installed on the switch.
     */
    public void addFlow(DataPathId dpid, Flow flow, boolean implementNow) {
        if (implementNow) {
            flowImplementer.addFlow(dpid, flow);
        }
        flowsDatabase.addFlow(dpid, flow);
    }

    /**
     * With both flags false, the call does nothing.
     */
    public void addFlow(DataPathId dpid, Flow flow, boolean implementNow, boolean addToDatabase) {
        if (implementNow) {
            flowImplementer.addFlow(dpid, flow);
        }
        if (addToDatabase) {
            flowsDatabase.addFlow(dpid, flow);
        }
    }

    /**
     * Defaults to strict removal of the old flow on the switch.
     */
    public void modifyFlow(DataPathId dpid, Flow oldFlow, Flow newFlow) {
        modifyFlow(dpid, oldFlow, newFlow, true);
    }

    public void modifyFlow(DataPathId dpid, Flow oldFlow, Flow newFlow, boolean strict) {
        // The old flow is removed before the new one is added, first on the switch and then in the
        // database. The database removal always uses partial matching, whatever strict is.
        flowImplementer.removeFlow(dpid, oldFlow, strict);
        flowImplementer.addFlow(dpid, newFlow);

        flowsDatabase.removeFlow(dpid, oldFlow);
        flowsDatabase.addFlow(dpid, newFlow);
    }

    public void modifyFlow(DataPathId dpid, long cookie, long cookieMask, Flow newFlow) {
        flowImplementer.removeFlow(dpid, cookie, cookieMask);
        flowImplementer.addFlow(dpid, newFlow);

        flowsDatabase.removeFlowByCookie(dpid, cookie, cookieMask);
        flowsDatabase.addFlow(dpid, newFlow);
    }

    /**
     * This uses the implementer's modify call with true rather than remove-then-add. The database
     * add changes nothing if an equal flow is already stored, since flows are kept in a set.
     */
    public void refreshFlow(DataPathId dpid, Flow flow, boolean implementNow) {
        if (implementNow) {
            flowImplementer.modifyFlow(dpid, flow, true);
        }
        flowsDatabase.addFlow(dpid, flow);
    }

    public void removeFlow(DataPathId dpid, Flow flow) {
        flowImplementer.removeFlow(dpid, flow);
        flowsDatabase.removeFlow(dpid, flow);
    }

    /**
     * In this overload the addToDatabase flag gates the database removal.
     */
    public void removeFlow(DataPathId dpid, Flow flow, boolean implementNow, boolean addToDatabase) {
        if (implementNow) {
            flowImplementer.removeFlow(dpid, flow);
        }
        if (addToDatabase) {
            flowsDatabase.removeFlow(dpid, flow);
        }
    }

    /**
     * A mask of -1L has every bit set, so only flows whose cookie equals the given one exactly are
     * removed, both on the switch and in the database.
     */
    public void removeFlow(DataPathId dpid, long cookie) {
        flowImplementer.removeFlow(dpid, cookie, -1L);
        flowsDatabase.removeFlowByCookie(dpid, cookie, -1L);
    }

    public void removeFlow(DataPathId dpid, long cookie, long mask) {
        flowImplementer.removeFlow(dpid, cookie, mask);
        flowsDatabase.removeFlowByCookie(dpid, cookie, mask);
    }

    /**
     * Same exact-cookie removal as above, with each side gated by its flag; addToDatabase controls
     * the database removal.
     */
    public void removeFlow(DataPathId dpid, long cookie, boolean implementNow, boolean addToDatabase) {
        if (implementNow) {
            flowImplementer.removeFlow(dpid, cookie, -1L);
        }
        if (addToDatabase) {
            flowsDatabase.removeFlowByCookie(dpid, cookie, -1L);
        }
    }
}
