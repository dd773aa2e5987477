/*
 * Graph vertex for one OpenFlow datapath, identified by its DataPathId, with sets of forwarding
 * and disabled port statuses and two counters that callers increment and reset. Equality and
 * hashing use only the DataPathId, so a throwaway Switch.create(dpid) finds the matching switch in
 * a set; Topology relies on this when it checks link ends.
 */
package com.beltalio.spear.businesslogic.topology.model;

import com.hp.ds.graph.Vertex;
import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.domain.model.PortStatus;

import java.util.HashSet;
import java.util.Set;

public class Switch implements Vertex {

    private DataPathId dataPathId;
    private Set<PortStatus> forwardingPorts = new HashSet<>();
    private Set<PortStatus> disabledPorts = new HashSet<>();
    /**
     * Both counters start at 0, change only through the increment and reset methods, and take no
     * part in equality.
     */
    private long errorsCounter = 0;
    private long diffFlowsCounter = 0;

    public Switch(DataPathId dataPathId) {
        this.dataPathId = dataPathId;
    }

    public DataPathId getDataPathId() {
        return dataPathId;
    }

    public void setDataPathId(DataPathId dataPathId) {
        this.dataPathId = dataPathId;
    }

    public Set<PortStatus> getForwardingPorts() {
        return forwardingPorts;
    }

    public void setForwardingPorts(Set<PortStatus> forwardingPorts) {
        this.forwardingPorts = forwardingPorts;
    }

    public Set<PortStatus> getDisabledPorts() {
        return disabledPorts;
    }

    public void setDisabledPorts(Set<PortStatus> disabledPorts) {
        this.disabledPorts = disabledPorts;
    }

    public static Switch create(DataPathId dpid) {
        return new Switch(dpid);
    }

    public long getErrorsCounter() {
        return errorsCounter;
    }

    public void resetErrorsCounter() {
        this.errorsCounter = 0;
    }

    public void incrementErrorsCounter() {
        this.errorsCounter++;
    }

    public long getDiffFlowsCounter() {
        return diffFlowsCounter;
    }

    public void resetDiffFlowsCounter() {
        this.diffFlowsCounter = 0;
    }

    public void incrementDiffFlowsCounter() {
        this.diffFlowsCounter++;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Switch aSwitch = (Switch) o;
        // Ports and counters are ignored, so two switches with the same datapath id but different
        // port sets are equal.
        return dataPathId.equals(aSwitch.dataPathId);
    }

    @Override
    public int hashCode() {
        return dataPathId.hashCode();
    }

    @Override
    public String toString() {
        return "Switch{" +
                "dataPathId=" + dataPathId +
                ", forwardingPorts=" + forwardingPorts +
                ", disabledPorts=" + disabledPorts +
                '}';
    }
}
