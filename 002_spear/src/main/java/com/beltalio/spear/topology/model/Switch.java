/*
 * Graph vertex for an OpenFlow switch, identified only by its DataPathId. It also carries mutable
 * bookkeeping: hosts attached to given ports, and sets of forwarding and disabled ports. Equality
 * and hashing ignore everything but the data path id. Two Switch instances with different host or
 * port data therefore count as the same vertex in sets such as Topology's.
 */
package com.beltalio.spear.topology.model;

import com.hp.ds.graph.Vertex;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.tuple.Pair;

import java.util.HashSet;
import java.util.Set;

public class Switch implements Vertex {
    private DataPathId dataPathId;
    /**
     * Each entry pairs the port a host hangs off with that host, so the same host seen on two
     * ports gives two entries.
     */
    private Set<Pair<BigPortNumber, Host>> directlyConnectedHosts = new HashSet<>();
    private Set<BigPortNumber> forwardingPorts = new HashSet<>();
    private Set<BigPortNumber> disabledPorts = new HashSet<>();

    public Switch(DataPathId dataPathId) {
        this.dataPathId = dataPathId;
    }

    public DataPathId getDataPathId() {
        return dataPathId;
    }

    /**
     * The id drives equals and hashCode, so changing it on a switch already stored in a HashSet
     * leaves that set unable to find it.
     */
    public void setDataPathId(DataPathId dataPathId) {
        this.dataPathId = dataPathId;
    }

    public Set<Pair<BigPortNumber, Host>> getDirectlyConnectedHosts() {
        return directlyConnectedHosts;
    }

    /**
     * Linear scan that matches on the host alone, whatever port it was recorded with.
     */
    public boolean hasDirectlyConnectedHost(Host host) {
        for (Pair<BigPortNumber, Host> directlyConnectedHost : directlyConnectedHosts) {
            if (directlyConnectedHost.getSecond().equals(host)) {
                return true;
            }
        }
        return false;
    }

    public boolean addDirectlyConnectedHost(BigPortNumber port, Host host) {
        return directlyConnectedHosts.add(Pair.valueOf(port, host));
    }

    /**
     * Removal needs the pair of port and host as it was added; to test for a host regardless of
     * port use hasDirectlyConnectedHost.
     */
    public boolean removeDirectlyConnectedHost(BigPortNumber port, Host host) {
        return directlyConnectedHosts.remove(Pair.valueOf(port, host));
    }

    public Set<BigPortNumber> getForwardingPorts() {
        return forwardingPorts;
    }

    /**
     * Stores the caller's set by reference rather than copying it; the same holds for
     * setDisabledPorts.
     */
    public void setForwardingPorts(Set<BigPortNumber> forwardingPorts) {
        this.forwardingPorts = forwardingPorts;
    }

    public Set<BigPortNumber> getDisabledPorts() {
        return disabledPorts;
    }

    public void setDisabledPorts(Set<BigPortNumber> disabledPorts) {
        this.disabledPorts = disabledPorts;
    }

    public static Switch create(DataPathId dpid) {
        return new Switch(dpid);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Switch aSwitch = (Switch) o;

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
                ", directlyConnectedHosts=" + directlyConnectedHosts +
                ", forwardingPorts=" + forwardingPorts +
                ", disabledPorts=" + disabledPorts +
                '}';
    }
}
