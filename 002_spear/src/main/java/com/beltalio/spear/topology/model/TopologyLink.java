/*
 * Undirected link between two switch ports, each given as a ConnectionPoint, usable as a graph
 * edge. It is built either from an SDN Link, taking source and destination in that order, or from
 * a LinkEntity whose two ends must both be switches. Equality ignores which end comes first, and
 * hashing multiplies the endpoint hashes so that a link and its reverse hash alike. The src and
 * dst vertices are fresh Switch objects that equal any stored switch with the same id.
 */
package com.beltalio.spear.topology.model;

import com.hp.ds.graph.Edge;
import com.hp.ds.graph.Vertex;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.model.Link;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.model.LinkEntity;
import com.beltalio.spear.model.SwitchEntity;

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
     * True when either endpoint is on the given switch, including a link whose two ends both sit
     * on it.
     */
    public boolean hasSwitch(DataPathId dpid) {
        return firstConnectionPoint.getDpid().equals(dpid) ||
                secondConnectionPoint.getDpid().equals(dpid);
    }

    public boolean hasConnectionPoint(ConnectionPoint connectionPoint) {
        return firstConnectionPoint.equals(connectionPoint) ||
                secondConnectionPoint.equals(connectionPoint);
    }

    public static TopologyLink create(Link link) {
        ConnectionPoint firstConnectionPoint = ConnectionPoint.create(link.src());
        ConnectionPoint secondConnectionPoint = ConnectionPoint.create(link.dst());
        return new TopologyLink(firstConnectionPoint, secondConnectionPoint);
    }

    public static TopologyLink create(LinkEntity link) {
        // Any other device kind at either end ends in a RuntimeException rather than a partial
        // link.
        if (link.getFirstDeviceEntity() instanceof SwitchEntity && link.getSecondDeviceEntity() instanceof SwitchEntity) {
            SwitchEntity switchEntity1 = (SwitchEntity) link.getFirstDeviceEntity();
            SwitchEntity switchEntity2 = (SwitchEntity) link.getSecondDeviceEntity();

            ConnectionPoint firstConnectionPoint = new ConnectionPoint(DataPathId.dpid(switchEntity1.getDpid()),
                    BigPortNumber.bpn(link.getFirstPort()));
            ConnectionPoint secondConnectionPoint = new ConnectionPoint(DataPathId.dpid(switchEntity2.getDpid()),
                    BigPortNumber.bpn(link.getSecondPort()));
            return new TopologyLink(firstConnectionPoint, secondConnectionPoint);
        }
        throw new RuntimeException("Invalid link");
    }

    @Override
    public Vertex src() {
        // Builds a new vertex on each call carrying only the id; the host and port data of any
        // stored Switch are absent.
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

        // Undirected match: (A:1, B:2) equals (B:2, A:1) but not (A:2, B:1), since each port stays
        // tied to its own switch.
        return (firstConnectionPoint.equals(that.getFirstConnectionPoint()) &&
                secondConnectionPoint.equals(that.getSecondConnectionPoint())) ||
                firstConnectionPoint.equals(that.getSecondConnectionPoint()) &&
                        secondConnectionPoint.equals(that.getFirstConnectionPoint());
    }

    @Override
    public int hashCode() {
        // Multiplication is commutative, which keeps the hash the same for both endpoint orders,
        // as equals requires. When the second endpoint is null, the first endpoint's hash is used
        // alone.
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
}
