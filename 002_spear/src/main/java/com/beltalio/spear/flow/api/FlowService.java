package com.beltalio.spear.flow.api;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.flow.model.Flow;

import org.springframework.context.Lifecycle;

/**
 * Joins the flow operations with Spring's Lifecycle, so implementations also provide start, stop
 * and isRunning.
 */
public interface FlowService extends Lifecycle, FlowManager {

    /**
     * Add flow to flow table
     * @param dpid
     * @param flow
     */
    public void addFlow(DataPathId dpid, Flow flow);

    /**
     * Modify flow in flowtable
     * @param dpid
     * @param oldFlow
     * @param newFlow
     */
    public void modifyFlow(DataPathId dpid, Flow oldFlow, Flow newFlow);

    /**
     * Remove flow from flowtable
     * @param dpid
     * @param flow
     */
    public void removeFlow(DataPathId dpid, Flow flow);

    /**
     * Remove all flows from flowtable with cookie = cookie & cookieMask
     * @param dpid
     * @param cookie
     * @param cookieMask
     */
    public void removeFlow(DataPathId dpid, long cookie, long cookieMask);

    /**
     * Remove all flows from flowtable with cookie
     * @param dpid
     * @param cookie
     */
    public void removeFlow(DataPathId dpid, long cookie);
}
