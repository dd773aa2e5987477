/*
 * Read access to switch and port information, looked up by datapath id or by connection point.
 */
package com.beltalio.spear.businesslogic.deviceinfoprovider.api;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.PortInfo;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.SwitchInfo;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;

import java.util.Map;
import java.util.Optional;

public interface DeviceInfoProvider {

    /**
     * Unknown switches come back as an empty Optional, while getPortInfo returns a plain PortInfo
     * that callers check for null.
     */
    Optional<SwitchInfo> getSwitchInfo(DataPathId dataPathId);
    Map<DataPathId, SwitchInfo> getSwitchesInfo();

    PortInfo getPortInfo(DataPathId dpid, BigPortNumber bigPortNumber);
    PortInfo getPortInfo(ConnectionPoint connectionPoint);
}
