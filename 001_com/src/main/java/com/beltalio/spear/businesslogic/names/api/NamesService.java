/*
 * Contract for reading and changing the display names of switches, links and ports, keyed by
 * datapath id and port number, with bulk maps of port names, port labels and switch names.
 */
package com.beltalio.spear.businesslogic.names.api;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;

import java.util.HashMap;
import java.util.Map;

public interface NamesService {

    String getSwitchName(DataPathId dpid);

    String getLinkName(TopologyLink topologyLink);

    String getPortName(DataPathId dpid, long portNumber);

    String getPortLabel(DataPathId dpid, long portNumber);

    String getPortNameOrLabel(DataPathId dpid, long portNumber);

    Map<DataPathId, Map<Long, String>> getPortNames();

    Map<DataPathId, Map<Long, String>> getPortLabels();

    HashMap<DataPathId, String> getSwitchNames();

    /**
     * Unlike the other methods, the switch id arrives as a string rather than a DataPathId.
     */
    void setSwitchName(String dpid, String name);

    void setPortName(DataPathId dpid, Long portNumber, String name);

    void removePortName(DataPathId dpid, Long portNumber);
}
