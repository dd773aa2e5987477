/*
 * Answers switch and port questions from the controller's current datapath list, building a new
 * result on each call rather than caching one. getPorts maps each datapath id to the numbers of
 * its ports that are standard under OpenFlow 1.3. switchExist and portExist look in a freshly
 * built map.
 */
package com.beltalio.spear.app.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.Port;
import com.beltalio.spear.app.api.DevicesService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DevicesServiceImpl implements DevicesService {

    @Autowired
    private ControllerService controllerService;

    @Override
    public Set<DataPathId> getDatapathIds() {
        Set<DataPathId> set = new HashSet<>();
        for(DataPathInfo dpi:controllerService.getAllDataPathInfo()) {
            set.add(dpi.dpid());
        }
        return set;
    }

    @Override
    public HashMap<DataPathId, Set<Long>> getPorts() {
        HashMap<DataPathId, Set<Long>> portsMap = new HashMap<>();
        for(DataPathInfo dpi:controllerService.getAllDataPathInfo()) {
            Set<Long> ports = new HashSet<>();
            for (Port p:dpi.ports()) {
                // Ports that are not standard under V_1_3 are dropped, so portExist is false for
                // them even on a known switch.
                if (Port.isStandardPort(p.getPortNumber(), ProtocolVersion.V_1_3)) {
                    ports.add(p.getPortNumber().toLong());
                }
            }
            // A switch with no standard ports still gets an empty set, so switchExist is true for
            // it.
            portsMap.put(dpi.dpid(), ports);
        }
        return portsMap;
    }

    @Override
    public Boolean switchExist(DataPathId dpid) {
        return getPorts().get(dpid) != null;
    }

    @Override
    public Boolean portExist(DataPathId dpid, Long port) {
        // Each getPorts call queries the controller again, so this builds the map twice.
        return getPorts().get(dpid) != null && getPorts().get(dpid).contains(port);
    }
}
