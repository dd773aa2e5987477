/*
 * Answers read-only queries about switches and ports from DeviceInfoDatabase. Switch lookups read
 * the database's dpid-to-SwitchInfo map and wrap the result in an Optional. Port lookups first
 * resolve the switch and then ask it for the port. A missing switch or a missing port both come
 * back as null, so a caller cannot tell the two cases apart from the result.
 */
package com.beltalio.spear.businesslogic.deviceinfoprovider.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.businesslogic.deviceinfoprovider.api.DeviceInfoProvider;
import com.beltalio.spear.businesslogic.deviceinfoprovider.database.DeviceInfoDatabase;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.PortInfo;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.SwitchInfo;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceInfoProviderImpl implements DeviceInfoProvider {
    private final DeviceInfoDatabase deviceInfoDatabase;


    @Autowired
    public DeviceInfoProviderImpl(DeviceInfoDatabase deviceInfoDatabase) {
        this.deviceInfoDatabase = deviceInfoDatabase;
    }

    @Override
    public Map<DataPathId, SwitchInfo> getSwitchesInfo() {
        return deviceInfoDatabase.getSwitchesInfo();
    }

    @Override
    public Optional<SwitchInfo> getSwitchInfo(DataPathId dpid) {
        // A dpid that is absent from the map gives an empty Optional instead of null.
        return Optional.ofNullable(deviceInfoDatabase.getSwitchesInfo().get(dpid));
    }

    @Override
    public PortInfo getPortInfo(DataPathId dpid, BigPortNumber bigPortNumber) {
        Optional<SwitchInfo> switchInfo = getSwitchInfo(dpid);
        if(switchInfo.isPresent()){
            // The Optional from SwitchInfo.getPortInfo is unwrapped with orElse(null), so an
            // unknown port on a known switch also returns null.
            return switchInfo.get().getPortInfo(bigPortNumber).orElse(null);
        } else {
            return null;
        }
    }

    @Override
    public PortInfo getPortInfo(ConnectionPoint connectionPoint) {
        // Same lookup as above, with the dpid and port number taken from the connection point.
        Optional<SwitchInfo> switchInfo = getSwitchInfo(connectionPoint.getDpid());
        if(switchInfo.isPresent()){
            return switchInfo.get().getPortInfo(connectionPoint.getPort()).orElse(null);
        } else {
            return null;
        }
    }
}
