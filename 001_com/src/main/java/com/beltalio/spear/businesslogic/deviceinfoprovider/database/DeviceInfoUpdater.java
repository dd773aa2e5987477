/*
 * Keeps the per-switch records in DeviceInfoDatabase current. updateSwitchInfo finds or creates
 * the SwitchInfo for a datapath, then passes a multipart reply's body to the ports updater or the
 * table-features updater depending on its multipart type. addOpenvSwitchInfo skips the switch and
 * fills each table the adapter reports with every known match field, action and instruction type.
 * removeSwitchInfo drops the record. Both update paths register the record before changing it, so
 * lookups find it even if the later steps fail.
 */
package com.beltalio.spear.businesslogic.deviceinfoprovider.database;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.mp.MBodyPortStats;
import com.hp.of.lib.mp.MBodyTableFeatures;
import com.hp.of.lib.msg.OfmMultipartReply;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.SwitchInfo;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.TableInfo;
import com.beltalio.spear.utils.SetUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceInfoUpdater {
    private final DeviceInfoSwitchPortsInfoUpdater deviceInfoSwitchPortsInfoUpdater;
    private final DeviceInfoTableFeaturesInfoUpdater deviceInfoTableFeaturesInfoUpdater;
    private final DeviceInfoDatabase deviceInfoDatabase;
    private final HPAdapterService hpAdapterService;

    @Autowired
    public DeviceInfoUpdater(DeviceInfoSwitchPortsInfoUpdater deviceInfoSwitchPortsInfoUpdater, DeviceInfoTableFeaturesInfoUpdater deviceInfoTableFeaturesInfoUpdater,
                             DeviceInfoDatabase deviceInfoDatabase, HPAdapterService hpAdapterService) {
        this.deviceInfoSwitchPortsInfoUpdater = deviceInfoSwitchPortsInfoUpdater;
        this.deviceInfoTableFeaturesInfoUpdater = deviceInfoTableFeaturesInfoUpdater;
        this.deviceInfoDatabase = deviceInfoDatabase;
        this.hpAdapterService = hpAdapterService;
    }

    public void removeSwitchInfo(DataPathId dpid) {
        deviceInfoDatabase.removeSwitchInfo(dpid);
    }

    public void updateSwitchInfo(DataPathId dpid, OfmMultipartReply ofmMultiPartReply) {
        // A switch seen for the first time gets an empty SwitchInfo stored under its dpid, and the
        // reply is then applied to that same object.
        SwitchInfo switchInfo = deviceInfoDatabase.getSwitchInfo(dpid);
        if (switchInfo == null) {
            switchInfo = new SwitchInfo(dpid);
            deviceInfoDatabase.addSwitchInfo(dpid, switchInfo);
        }
        // Only PORT_STATS and TABLE_FEATURES bodies are applied, and each cast assumes the body
        // class matches the multipart type; any other type leaves the record registered but
        // unchanged.
        switch (ofmMultiPartReply.getMultipartType()) {
            case PORT_STATS:
                MBodyPortStats.Array portsArr = (MBodyPortStats.Array) ofmMultiPartReply.getBody();
                deviceInfoSwitchPortsInfoUpdater.updateSwitchPortsInfo(switchInfo, portsArr);
                break;
            case TABLE_FEATURES:
                MBodyTableFeatures.Array tablesArr = (MBodyTableFeatures.Array) ofmMultiPartReply.getBody();
                deviceInfoTableFeaturesInfoUpdater.updateSwitchTableFeaturesInfo(switchInfo, tablesArr);
                break;
        }
    }

    public void addOpenvSwitchInfo(DataPathId dpid) {
        SwitchInfo switchInfo = deviceInfoDatabase.getSwitchInfo(dpid);
        if (switchInfo == null) {
            switchInfo = new SwitchInfo(dpid);
            deviceInfoDatabase.addSwitchInfo(dpid, switchInfo);
        }

        // When the adapter returns no DataPathInfo, the record stays registered with no table
        // capabilities set.
        DataPathInfo dataPathInfo = hpAdapterService.getDataPathInfo(dpid);

        if (dataPathInfo != null) {
            // Table ids run from 0 to numTables()-1, so numTables 4 fills tables 0, 1, 2 and 3.
            // Each gets the full value set of every enum, which marks the switch as supporting all
            // match fields, actions and instructions.
            for (int i = 0; i < dataPathInfo.numTables(); i++) {
                TableInfo tableInfo = switchInfo.getTableInfo(i);
                tableInfo.setSupportedMatchFields(SetUtils.of(OxmBasicFieldType.values()));
                tableInfo.setSupportedActions(SetUtils.of(ActionType.values()));
                tableInfo.setSupportedInstructions(SetUtils.of(InstructionType.values()));
            }
        }
    }
}
