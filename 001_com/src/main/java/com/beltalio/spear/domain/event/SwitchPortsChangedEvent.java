/*
 * Describes a change to a switch's ports: the datapath id, a ports type, and the port status sets
 * before and after the change. Listeners can compare oldPorts with newPorts to find ports that
 * were added, removed or altered.
 */
package com.beltalio.spear.domain.event;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.domain.event.enums.PortsType;
import com.beltalio.spear.domain.model.PortStatus;

import java.util.Set;

public class SwitchPortsChangedEvent {
    private PortsType portsType;
    private DataPathId dpid;
    /**
     * Both sets are kept as the caller passed them, not copied, so later edits to them show
     * through the getters.
     */
    private Set<PortStatus> oldPorts;
    private Set<PortStatus> newPorts;

    public SwitchPortsChangedEvent(PortsType portsType, DataPathId dpid, Set<PortStatus> oldPorts, Set<PortStatus> newPorts) {
        this.portsType = portsType;
        this.dpid = dpid;
        this.oldPorts = oldPorts;
        this.newPorts = newPorts;
    }

    public PortsType getPortsType() {
        return portsType;
    }

    public DataPathId getDpid() {
        return dpid;
    }

    public Set<PortStatus> getOldPorts() {
        return oldPorts;
    }

    public Set<PortStatus> getNewPorts() {
        return newPorts;
    }

    @Override
    public String toString() {
        return "SwitchPortsChangedEvent{" +
                "portsType=" + portsType +
                ", dpid=" + dpid +
                ", oldPorts=" + oldPorts +
                ", newPorts=" + newPorts +
                '}';
    }
}
