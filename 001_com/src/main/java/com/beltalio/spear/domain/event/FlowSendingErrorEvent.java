/*
 * Pairs a switch datapath id with an OpenFlow flow-mod message. Unlike the other event classes in
 * this package, both fields have public setters, so any holder of the event can replace them after
 * construction.
 */
package com.beltalio.spear.domain.event;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmFlowMod;

public class FlowSendingErrorEvent {
    private DataPathId dpid;
    private OfmFlowMod flow;

    public FlowSendingErrorEvent(DataPathId dpid, OfmFlowMod flow) {
        this.dpid = dpid;
        this.flow = flow;
    }

    public DataPathId getDpid() {
        return dpid;
    }

    public void setDpid(DataPathId dpid) {
        this.dpid = dpid;
    }

    public OfmFlowMod getFlow() {
        return flow;
    }

    public void setFlow(OfmFlowMod flow) {
        this.flow = flow;
    }
}
