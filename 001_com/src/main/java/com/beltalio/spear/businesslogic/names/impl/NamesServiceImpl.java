/*
 * Resolves human-readable names for network elements from two sources: stored names for switches
 * and links come from the database, stored port names come from PortsManager's port entities, and
 * port labels come live from the controller's datapath info. getPortNameOrLabel merges both port
 * sources into one display string. The setters write stored names back through the same database
 * service and ports manager, and the class keeps no state beyond these injected collaborators.
 */
package com.beltalio.spear.businesslogic.names.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.Port;
import com.beltalio.spear.businesslogic.names.api.NamesService;
import com.beltalio.spear.businesslogic.ports.api.PortsManager;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.PortEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NamesServiceImpl implements NamesService {

    private static final Logger log = LoggerFactory.getLogger(NamesServiceImpl.class);

    private final PortsManager portsManager;
    private final DatabaseService databaseService;
    private final ControllerService controllerService;

    @Autowired
    public NamesServiceImpl(PortsManager portsManager, DatabaseService databaseService,
        ControllerService controllerService) {
        this.portsManager = portsManager;
        this.databaseService = databaseService;
        this.controllerService = controllerService;
    }

    @Override
    public String getSwitchName(DataPathId dpid) {
        // Yields null, not an exception, when no switch is stored for the dpid.
        SwitchEntity switchEntity = databaseService.findSwitchByDpid(dpid);
        if(switchEntity != null) {
            return switchEntity.getName();
        }
        return null;
    }

    @Override
    public String getLinkName(TopologyLink topologyLink) {
        LinkEntity linkEntity = databaseService.findLink(topologyLink);
        if(linkEntity != null) {
            return linkEntity.getName();
        }
        return null;
    }

    @Override
    public String getPortName(DataPathId dpid, long portNumber) {
        Optional<PortEntity> portOptional = portsManager.getPort(dpid, portNumber);
        // The port lookup and the port's name are both optional, so this is null when the port is
        // not stored or has no name.
        return portOptional.map(portEntity -> portEntity.getName().orElse(null)).orElse(null);
    }

    @Override
    public String getPortLabel(DataPathId dpid, long portNumber) {
        // Any failure while asking the controller, including one raised while walking the returned
        // ports, is swallowed and ends in null.
        try {
            DataPathInfo dpi = controllerService.getDataPathInfo(dpid);
            for (Port port : dpi.ports()) {
                // Ports are matched on the long value of their number, and the first match's
                // controller name is returned.
                if (port.getPortNumber().toLong() == portNumber) {
                    return port.getName();
                }
            }
        } catch (Exception e) {
            // Not going to panic just because we cannot get port label from controller
        }
        return null;
    }

    @Override
    public String getPortNameOrLabel(DataPathId dpid, long portNumber) {
        // Example for port 5: stored name "uplink" with label "eth5" gives "uplink (eth5)", only
        // the label gives "eth5", and with neither the result is "5".
        String label = getPortLabel(dpid, portNumber);
        String name = getPortName(dpid, portNumber);
        if(name != null && label != null) {
            return String.format("%s (%s)", name, label);
        }
        if(name != null) {
            return name;
        }
        if(label != null) {
            return label;
        }
        return String.valueOf(portNumber);
    }

    @Override
    public Map<DataPathId, Map<Long, String>> getPortNames() {
        HashMap<DataPathId, Map<Long, String>> names = new HashMap<>();
        Map<DataPathId, Map<Long, PortEntity>> allPorts = portsManager.getAllPorts();
        // Every switch known to PortsManager gets an entry, even if none of its ports is named, in
        // which case its inner map is empty.
        allPorts.forEach((dpid, ports) -> {
            Map<Long, String> portsNames = new HashMap<>();
            ports.forEach((number, port) -> port.getName().ifPresent(name -> {
                portsNames.put(number, name);
            }));
            names.put(dpid, portsNames);
        });
        return names;
    }

    @Override
    public Map<DataPathId, Map<Long, String>> getPortLabels() {
        Map<DataPathId, Map<Long, String>> labels = new HashMap<>();
        // Unlike getPortNames, this covers every port the controller reports, named or not, and
        // controller errors are not caught here.
        for (DataPathInfo dataPathInfo : controllerService.getAllDataPathInfo()) {
            HashMap<Long, String> labelsForDpid = new HashMap<>();
            labels.put(dataPathInfo.dpid(), labelsForDpid);
            for (Port port : dataPathInfo.ports()) {
                labelsForDpid.put(port.getPortNumber().toLong(), port.getName());
            }
        }
        return labels;
    }

    @Override
    public HashMap<DataPathId, String> getSwitchNames() {
        HashMap<DataPathId, String> result = new HashMap<>();

        List<SwitchEntity> switchEntities = databaseService.getAll(SwitchEntity.class);
        for(SwitchEntity switchEntity : switchEntities) {
            DataPathId dpid = switchEntity.getDpid();
            // If two stored switches share a dpid, the one later in the list wins, and null names
            // are kept as values.
            result.put(dpid, switchEntity.getName());
        }
        return result;
    }

    @Override
    public void setSwitchName(String dpid, String name) {
        SwitchEntity switchEntity = databaseService.findSwitchByDpid(DataPathId.valueOf(dpid));
        // An id with no stored switch is ignored without error.
        if(switchEntity != null) {
            switchEntity.setName(name);
            databaseService.update(switchEntity);
        }
    }

    @Override
    public void setPortName(DataPathId dpid, Long portNumber, String name) {
        PortEntity port;
        Optional<PortEntity> portOptional = portsManager.getPort(dpid, portNumber);
        if(portOptional.isPresent()) {
            port = portOptional.get();
        }
        else {
            // A port record is created on first naming, attached to the switch found by dpid, so
            // names can be set for ports not yet stored.
            SwitchEntity switchEntity = databaseService.findSwitchByDpid(dpid);
            port = new PortEntity();
            port.setSwitchEntity(switchEntity);
            port.setPortNumber(portNumber);
        }
        port.setName(name);
        portsManager.savePort(port);
    }

    @Override
    public void removePortName(DataPathId dpid, Long portNumber) {
        // The port record is kept, or created, with a null name rather than deleted.
        setPortName(dpid, portNumber, null);
    }

}
