package com.beltalio.spear.businesslogic.topology.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.topology.api.TopologyRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologySwitchesRepository;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.domain.event.SwitchPortsChangedEvent;
import com.beltalio.spear.domain.event.enums.PortsType;
import com.beltalio.spear.domain.model.PortStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Switches of the entire topology, with their live ports read from the controller and their
 * forwarding and disabled port sets.
 */
@Service
public class TopologySwitchesRepositoryImpl implements TopologySwitchesRepository {

    @Autowired
    private TopologyRepository topologyRepository;
    @Autowired
    private HPAdapterService hpAdapterService;
    @Autowired
    private ApplicationEventPublisher publisher;

    @Override
    public Set<Switch> getSwitches() {
        return topologyRepository.getSwitches();
    }

    @Override
    public boolean hasSwitch(DataPathId dpid) {
        return getSwitch(dpid) != null;
    }

    @Override
    public boolean hasSwitchWithMacAddress(MacAddress macAddress) {
        for (Switch s : getSwitches()) {
            // Compares the MAC address part of each switch's dpid.
            if (s.getDataPathId().getMacAddress().equals(macAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty for a switch missing from the topology. The switch's local port is never reported.
     */
    @Override
    public List<Port> getSwitchPorts(DataPathId dpid) {
        List<Port> ports = new ArrayList<>();
        if (hasSwitch(dpid)) {
            for (Port port : hpAdapterService.getPorts(dpid)) {
                if (!port.getPortNumber().equals(Port.LOCAL)) {
                    ports.add(port);
                }
            }
        }
        return ports;
    }

    @Override
    public Port getSwitchPort(DataPathId dpid, BigPortNumber portNumber) {
        if (hasSwitch(dpid)) {
            for (Port port : hpAdapterService.getPorts(dpid)) {
                if (port.getPortNumber().equals(portNumber)) {
                    return port;
                }
            }
        }
        return null;
    }

    @Override
    public Switch getSwitch(DataPathId dpid) {
        return topologyRepository.getSwitch(dpid);
    }

    @Override
    public void setSwitchForwardingPorts(DataPathId dpid, Set<PortStatus> forwardingPorts) {
        Switch s = getSwitch(dpid);
        // A switch missing from the topology gets neither a change nor an event.
        if (s != null) {
            Set<PortStatus> oldPorts;
            synchronized (s) {
                oldPorts = s.getForwardingPorts();
                s.setForwardingPorts(forwardingPorts);
            }
            // Refreshes run for every switch after each topology change, so an unchanged set is
            // not reported again.
            if (!forwardingPorts.equals(oldPorts)) {
                publisher.publishEvent(new SwitchPortsChangedEvent(PortsType.FORWARDING, dpid, oldPorts, forwardingPorts));
            }
        }
    }

    @Override
    public void setSwitchDisabledPorts(DataPathId dpid, Set<PortStatus> disabledPorts) {
        Switch s = getSwitch(dpid);
        if (s != null) {
            Set<PortStatus> oldPorts;
            synchronized (s) {
                oldPorts = s.getDisabledPorts();
                s.setDisabledPorts(disabledPorts);
            }
            if (!disabledPorts.equals(oldPorts)) {
                publisher.publishEvent(new SwitchPortsChangedEvent(PortsType.DISABLED, dpid, oldPorts, disabledPorts));
            }
        }
    }
}
