package com.beltalio.spear.businesslogic.ports.api;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.domain.entity.PortEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;

import java.util.Map;
import java.util.Optional;

/**
 * Stored switch ports (names and host limits), looked up by datapath id and port number.
 */
public interface PortsManager {

    Optional<PortEntity> getPort(DataPathId dpid, long portNumber);

    /**
     * All stored ports, grouped by switch dpid and then by port number.
     */
    Map<DataPathId, Map<Long, PortEntity>> getAllPorts();

    /**
     * Inserts or updates the port. A change of its effective host limit publishes
     * PortHostLimitChangedEvent.
     */
    void savePort(PortEntity port);

    void deleteAllPortsForSwitch(SwitchEntity switchEntity);

    /**
     * The port's own host limit when it has one, else the network setting "host limit per port".
     * 0 means no host may be implemented on the port.
     */
    long getPortHostsLimit(DataPathId dpid, long portNumber);
}
