/*
 * Keeps user-given names for switches and ports and looks up port labels reported by the
 * controller. Switch names are read from the database on each call. Port names come from an
 * in-memory map keyed by datapath id and then port number. refreshPortNames rebuilds that map from
 * every port row at bean creation and after each setPortName or removePortName, so changes show
 * only after one of these refreshes. getPortLabel instead asks the controller for the live port's
 * own name.
 */
package com.beltalio.spear.app.impl;

import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.Port;
import com.beltalio.spear.app.api.NamesService;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.deviceinfoprovider.api.DeviceInfoProvider;
import com.beltalio.spear.model.PortEntity;
import com.beltalio.spear.model.SwitchEntity;

import java.util.HashMap;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NamesServiceImpl implements NamesService {

    @Autowired
    private DatabaseService databaseService;

    @Autowired
    private ControllerService controllerService;

    @Autowired
    private DeviceInfoProvider deviceInfoProvider;

    @PostConstruct
    private void postConstruct() {
        // Fills the cache at bean creation, so getPortNames returns a map rather than null
        // afterwards.
        refreshPortNames();
    }

    @Override
    public String getSwitchName(DataPathId dpid) {
        SwitchEntity switchEntity = databaseService.findSwitchByDpid(dpid);
        return switchEntity != null ? switchEntity.getName() : null;
    }

    /**
     * Replaced as a whole by refreshPortNames, never edited in place, so a reader holding the old
     * map keeps a complete snapshot.
     */
    private HashMap<DataPathId, HashMap<Long, String>> portNames = null;

    @Override
    public String getPortName(DataPathId dpid, long portNumber) {
        HashMap<Long, String> switchPortNames = getPortNames().get(dpid);
        // Null when the switch has no entry; otherwise the inner map gives null for an unnamed
        // port.
        return switchPortNames != null ? getPortNames().get(dpid).get(portNumber) : null;
    }

    @Override
    public String getPortLabel(DataPathId dpid, long portNumber) {
        try {
            // An unknown dpid, which raises NotFoundException, and a port the switch does not list
            // both give null.
            DataPathInfo dpi = controllerService.getDataPathInfo(dpid);
            for (Port port : dpi.ports()) {
                if (port.getPortNumber().toLong() == portNumber) {
                    return port.getName();
                }
            }
            return null;
        } catch (NotFoundException e) {
            return null;
        }
    }

    @Override
    public HashMap<DataPathId, HashMap<Long, String>> getPortNames() {
        return portNames;
    }

    @Override
    public HashMap<DataPathId, String> getSwitchNames() {
        HashMap<DataPathId, String> result = new HashMap<>();
        List<SwitchEntity> switchEntities = databaseService.getAll(SwitchEntity.class);
        for (SwitchEntity switchEntity : switchEntities) {
            // The stored dpid string is parsed back into a DataPathId key, giving one entry per
            // stored switch.
            DataPathId dpid = DataPathId.valueOf(switchEntity.getDpid());
            result.put(dpid, switchEntity.getName());
        }
        return result;
    }

    @Override
    public void setSwitchName(String dpid, String name) {
        SwitchEntity switchEntity = databaseService.findSwitchByDpid(DataPathId.valueOf(dpid));
        // An unknown switch leaves everything unchanged.
        if (switchEntity != null) {
            switchEntity.setName(name);
            databaseService.update(switchEntity);
        }
    }

    @Override
    public void setPortName(String dpid, Long portNumber, String name) {
        SwitchEntity switchEntity = databaseService.findSwitchByDpid(DataPathId.valueOf(dpid));
        if (switchEntity == null) {
            // Returns before the refresh, because nothing was written.
            return;
        }
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        dqd.addFilter("switchEntity", FilterOperator.EQ, switchEntity);
        dqd.addFilter("portNumber", FilterOperator.EQ, portNumber);
        List<PortEntity> result = databaseService.search(PortEntity.class, dqd);
        // Renames the first matching row, or creates a row for this switch and port.
        if (result.size() > 0) {
            PortEntity portEntity = result.get(0);
            portEntity.setName(name);
            databaseService.update(portEntity);
        } else {
            PortEntity portEntity = new PortEntity();
            portEntity.setSwitchEntity(switchEntity);
            portEntity.setPortNumber(portNumber);
            portEntity.setName(name);
            databaseService.save(portEntity);
        }
        refreshPortNames();
    }

    @Override
    public void removePortName(String dpid, Long portNumber) {
        SwitchEntity switchEntity = databaseService.findSwitchByDpid(DataPathId.valueOf(dpid));
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        dqd.addFilter("switchEntity", FilterOperator.EQ, switchEntity);
        dqd.addFilter("portNumber", FilterOperator.EQ, portNumber);
        List<PortEntity> result = databaseService.search(PortEntity.class, dqd);
        if (result.size() > 0) {
            PortEntity portEntity = result.get(0);
            // The row is kept with a null name rather than deleted, and refreshPortNames then
            // leaves it out of the map.
            portEntity.setName(null);
            databaseService.update(portEntity);
        }
        refreshPortNames();
    }

    private void refreshPortNames() {
        HashMap<DataPathId, HashMap<Long, String>> result = new HashMap<>();
        List<PortEntity> portEntities = databaseService.getAll(PortEntity.class);
        for (PortEntity portEntity : portEntities) {
            DataPathId dpid = DataPathId.valueOf(portEntity.getSwitchEntity().getDpid());
            HashMap<Long, String> portNamesList = result.get(dpid);
            if (portNamesList == null) {
                portNamesList = new HashMap<>();
                result.put(dpid, portNamesList);
            }
            // Null or empty names are skipped, but the switch still gets an inner map, possibly
            // empty, so getPortName gives null for that port either way.
            if (portEntity.getName() != null && !portEntity.getName().isEmpty()) {
                portNamesList.put(portEntity.getPortNumber(), portEntity.getName());
            }
        }
        // Assigned only after the whole new map is built.
        portNames = result;
    }
}
