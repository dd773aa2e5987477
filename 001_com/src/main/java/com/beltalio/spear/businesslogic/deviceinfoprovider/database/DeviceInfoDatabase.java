/*
 * Holds SwitchInfo objects in memory keyed by datapath id, in a ConcurrentHashMap so threads can
 * read and write it concurrently.
 */
package com.beltalio.spear.businesslogic.deviceinfoprovider.database;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.SwitchInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class DeviceInfoDatabase {

    private Map<DataPathId, SwitchInfo> switchesInfo = new ConcurrentHashMap<>();

    public SwitchInfo getSwitchInfo(DataPathId dpid) {
        // Returns null for an unknown datapath id.
        return switchesInfo.get(dpid);
    }

    public void addSwitchInfo(DataPathId dpid, SwitchInfo switchInfo) {
        switchesInfo.put(dpid, switchInfo);
    }

    public Map<DataPathId, SwitchInfo> getSwitchesInfo() {
        // Returns the live map, not a copy, so changes made through it reach the store.
        return switchesInfo;
    }

    public void removeSwitchInfo(DataPathId dpid) {
        switchesInfo.remove(dpid);
    }
}
