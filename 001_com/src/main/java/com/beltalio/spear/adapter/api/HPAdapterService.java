/*
 * Contract through which the rest of the program reads switch, port, link and flow-statistics
 * state from the OpenFlow controller and pushes flow modifications to switches, with every switch
 * keyed by its DataPathId.
 */
package com.beltalio.spear.adapter.api;

import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.Port;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface HPAdapterService {

    /**
     * Maps each connected switch to the numbers of its ports.
     */
    HashMap<DataPathId,Set<Long>> getPorts();

    Map<DataPathId, List<MBodyFlowStats>> getFlowStats();

    Boolean switchExist(DataPathId dpid);

    Boolean portExist(DataPathId dpid, Long port);

    List<Port> getPorts(DataPathId dpid);

    DataPathInfo getDataPathInfo(DataPathId dataPathId);

    Set<DataPathId> getReadyDataPathIds();

    Set<DataPathId> getAllDataPathIds();

    Set<TopologyLink> getAllLinks();

    /**
     * Sends a prepared flow modification to the given switch.
     */
    void sendFlow(OfmFlowMod flow, DataPathId dataPathId) throws OpenflowException;
}
