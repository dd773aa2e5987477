/*
 * Declares the contract for a store of per-switch table capabilities and port statistics keyed by
 * datapath id. The store is filled from multipart replies and from switch connect and disconnect
 * events.
 */
package com.beltalio.spear.deviceinfoprovider.api;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.mp.MBodyPortStats;
import com.hp.of.lib.mp.MBodyTableFeatures;
import com.hp.of.lib.msg.OfmMultipartReply;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.deviceinfoprovider.model.SwitchInfo;

import java.util.HashMap;

public interface DeviceInfoProvider {

    SwitchInfo getSwitchInfo(DataPathId dpid);

    void removeSwitchInfo(DataPathId dpid);

    Port getPortInfo(DataPathId dpid, BigPortNumber port);

    HashMap<DataPathId, SwitchInfo> getSwitchesData();

    void updateSwitchTableFeaturesInfo(DataPathId dpid, MBodyTableFeatures.Array bodyArray);

    void updateSwitchPortsInfo(DataPathId dpid, MBodyPortStats.Array bodyArray);

    void addOpenvSwitchInfo(DataPathId dpid);

    void updateSwitchInfo(DataPathId dpid, OfmMultipartReply ofmMultiPartReply);

    /**
     * The reply is not returned here; it arrives later as a multipart reply and is applied through
     * updateSwitchInfo.
     */
    void sendTableFeaturesRequest(DataPathId dpid);
}
