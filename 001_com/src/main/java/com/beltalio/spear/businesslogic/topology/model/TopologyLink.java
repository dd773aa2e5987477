/*
 * Models an undirected link between two switch ports. It is built either from a controller Link
 * (src then dst) or from a stored LinkEntity whose two devices are both switches. Equality and
 * hashing ignore endpoint order, so A–B and B–A are the same link in hash sets. src and dst still
 * expose the first and second endpoints as graph vertices.
 */
package com.beltalio.spear.businesslogic.topology.model;

import com.hp.ds.graph.Edge;
import com.hp.ds.graph.Vertex;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.model.Link;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;

public class TopologyLink implements Edge {
    private ConnectionPoint firstConnectionPoint;
    private ConnectionPoint secondConnectionPoint;

    public TopologyLink(ConnectionPoint firstConnectionPoint, ConnectionPoint secondConnectionPoint) {
        this.firstConnectionPoint = firstConnectionPoint;
        this.secondConnectionPoint = secondConnectionPoint;
    }

    public ConnectionPoint getFirstConnectionPoint() {
        return firstConnectionPoint;
    }

    public void setFirstConnectionPoint(ConnectionPoint firstConnectionPoint) {
        this.firstConnectionPoint = firstConnectionPoint;
    }

    public ConnectionPoint getSecondConnectionPoint() {
        return secondConnectionPoint;
    }

    public void setSecondConnectionPoint(ConnectionPoint secondConnectionPoint) {
        this.secondConnectionPoint = secondConnectionPoint;
    }

    /**
     * Matches on the datapath id alone, so a link on any port of that switch counts.
     */
    public boolean hasSwitch(DataPathId dpid) {
        return firstConnectionPoint.getDpid().equals(dpid) || secondConnectionPoint.getDpid().equals(dpid);
    }

    /**
     * Compares whole connection points, so both the dpid and the port of an endpoint must match.
     */
    public boolean hasConnectionPoint(ConnectionPoint connectionPoint) {
        return firstConnectionPoint.equals(connectionPoint) || secondConnectionPoint.equals(connectionPoint);
    }

    public static TopologyLink create(Link link) {
        ConnectionPoint firstConnectionPoint = ConnectionPoint.create(link.src());
        ConnectionPoint secondConnectionPoint = ConnectionPoint.create(link.dst());
        return new TopologyLink(firstConnectionPoint, secondConnectionPoint);
    }

    /**
     * Throws RuntimeException unless both devices are SwitchEntity instances, because only
     * switches supply the dpid needed for a connection point. Stored port values are converted
     * with BigPortNumber.bpn.
     */
    public static TopologyLink create(LinkEntity link) {
        if (!(link.getFirstDeviceEntity() instanceof SwitchEntity && link.getSecondDeviceEntity() instanceof SwitchEntity)) {
            throw new RuntimeException("Invalid link");
        }

        SwitchEntity switchEntity1 = (SwitchEntity) link.getFirstDeviceEntity();
        SwitchEntity switchEntity2 = (SwitchEntity) link.getSecondDeviceEntity();

        ConnectionPoint firstConnectionPoint =  new ConnectionPoint(switchEntity1.getDpid(), BigPortNumber.bpn(link.getFirstPort()));
        ConnectionPoint secondConnectionPoint =  new ConnectionPoint(switchEntity2.getDpid(), BigPortNumber.bpn(link.getSecondPort()));

        return new TopologyLink(firstConnectionPoint, secondConnectionPoint);
    }

    /**
     * Builds a new Switch from the first endpoint's dpid on every call, and the port is dropped.
     */
    @Override
    public Vertex src() {
        return new Switch(firstConnectionPoint.getDpid());
    }

    @Override
    public Vertex dst() {
        return new Switch(secondConnectionPoint.getDpid());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TopologyLink that = (TopologyLink) o;

        // Endpoints match either in the same order or swapped, so a link reported in either
        // direction equals the stored one.
        return firstConnectionPoint.equals(that.getFirstConnectionPoint()) && secondConnectionPoint.equals(that.getSecondConnectionPoint())
                || (firstConnectionPoint.equals(that.getSecondConnectionPoint()) && secondConnectionPoint.equals(that.getFirstConnectionPoint()));
    }

    @Override
    public int hashCode() {
        // Multiplying the two endpoint hashes gives the same result in either order, which keeps
        // hashCode consistent with the symmetric equals: hashes 3 and 5 give 15 either way. A null
        // second endpoint leaves the first hash, and a null first gives 0. Setting an endpoint on
        // a link already stored in a hash set changes its hash.
        int result = firstConnectionPoint != null ? firstConnectionPoint.hashCode() : 0;
        return secondConnectionPoint != null ? result * secondConnectionPoint.hashCode() : result;
    }

    @Override
    public String toString() {
        return "TopologyLink{" +
                "firstConnectionPoint=" + firstConnectionPoint +
                ", secondConnectionPoint=" + secondConnectionPoint +
                '}';
    }


    /**
     * Shows only the two dpids joined by "<>", without ports.
     */
    public String toStringHuman() {
        return firstConnectionPoint.getDpid() + "<>" + secondConnectionPoint.getDpid();
    }
}
