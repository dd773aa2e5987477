package com.beltalio.spear.businesslogic.ports.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.businesslogic.ports.api.PortsManager;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.dao.repository.api.PortEntityRepository;
import com.beltalio.spear.domain.entity.PortEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.event.PortHostLimitChangedEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Keeps the stored ports in memory (loaded on first use), because the host limit of a port is
 * read once per host. Only this class writes PortEntity rows.
 */
@Service
public class PortsManagerImpl implements PortsManager {

    private final PortEntityRepository portEntityRepository;
    private final SettingsService settingsService;
    private final ApplicationEventPublisher publisher;

    /**
     * dpid -> port number -> port. Null until the first access loads it.
     */
    private Map<DataPathId, Map<Long, PortEntity>> ports;

    /**
     * dpid -> port number -> host limit as last saved (null = none). Kept apart from the entities,
     * because callers change a port got from getPort before they save it.
     */
    private final Map<DataPathId, Map<Long, Integer>> hostLimits = new HashMap<>();

    @Autowired
    public PortsManagerImpl(PortEntityRepository portEntityRepository, SettingsService settingsService,
                            ApplicationEventPublisher publisher) {
        this.portEntityRepository = portEntityRepository;
        this.settingsService = settingsService;
        this.publisher = publisher;
    }

    private Map<DataPathId, Map<Long, PortEntity>> getPorts() {
        if (ports == null) {
            ports = new HashMap<>();
            for (PortEntity portEntity : portEntityRepository.findAll()) {
                put(portEntity);
            }
        }
        return ports;
    }

    private void put(PortEntity portEntity) {
        DataPathId dpid = portEntity.getSwitchEntity().getDpid();
        ports.computeIfAbsent(dpid, d -> new HashMap<>()).put(portEntity.getPortNumber(), portEntity);
        hostLimits.computeIfAbsent(dpid, d -> new HashMap<>())
                .put(portEntity.getPortNumber(), portEntity.getHostLimit().orElse(null));
    }

    @Override
    public synchronized Optional<PortEntity> getPort(DataPathId dpid, long portNumber) {
        Map<Long, PortEntity> switchPorts = getPorts().get(dpid);
        return Optional.ofNullable(switchPorts != null ? switchPorts.get(portNumber) : null);
    }

    @Override
    public synchronized Map<DataPathId, Map<Long, PortEntity>> getAllPorts() {
        Map<DataPathId, Map<Long, PortEntity>> result = new HashMap<>();
        getPorts().forEach((dpid, switchPorts) -> result.put(dpid, new HashMap<>(switchPorts)));
        return result;
    }

    @Override
    public void savePort(PortEntity port) {
        long oldLimit;
        long newLimit;
        DataPathId dpid;

        synchronized (this) {
            getPorts();
            dpid = port.getSwitchEntity().getDpid();
            Map<Long, Integer> switchLimits = hostLimits.get(dpid);
            oldLimit = effectiveLimit(switchLimits != null ? switchLimits.get(port.getPortNumber()) : null);

            PortEntity saved = portEntityRepository.save(port);
            put(saved);
            newLimit = effectiveLimit(saved.getHostLimit().orElse(null));
        }

        // Published outside this lock: HostsManager handles the event under its hosts lock and
        // calls getPortHostsLimit from there, also from other threads.
        if (oldLimit != newLimit) {
            publisher.publishEvent(new PortHostLimitChangedEvent(
                    new ConnectionPoint(dpid, BigPortNumber.bpn(port.getPortNumber())), newLimit));
        }
    }

    @Override
    public synchronized void deleteAllPortsForSwitch(SwitchEntity switchEntity) {
        portEntityRepository.deleteAllBySwitchEntity(switchEntity);
        getPorts().remove(switchEntity.getDpid());
        hostLimits.remove(switchEntity.getDpid());
    }

    @Override
    public synchronized long getPortHostsLimit(DataPathId dpid, long portNumber) {
        getPorts();
        Map<Long, Integer> switchLimits = hostLimits.get(dpid);
        return effectiveLimit(switchLimits != null ? switchLimits.get(portNumber) : null);
    }

    private long effectiveLimit(Integer portHostLimit) {
        return portHostLimit != null ? portHostLimit : settingsService.getNetworkSettings().getHostLimitPerPort();
    }
}
