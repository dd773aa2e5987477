/*
 * Identifies a switch port as a datapath id plus a port number, with null-tolerant equals and
 * hashCode over both fields so points work as hash set elements. Points are built directly,
 * copied, or converted from the SDN model's connection point.
 */
package com.beltalio.spear.businesslogic.topology.model;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;

public class ConnectionPoint {

    private DataPathId dpid;
    private BigPortNumber port;

    public ConnectionPoint(DataPathId dpid, BigPortNumber port) {
        this.dpid = dpid;
        this.port = port;
    }

    public ConnectionPoint(ConnectionPoint cp) {
        // Shares the same DataPathId and BigPortNumber references as the source.
        this.dpid = cp.dpid;
        this.port = cp.port;
    }

    public DataPathId getDpid() {
        return dpid;
    }

    /**
     * Changing a field after the point is stored in a hash set changes its hash and strands that
     * entry.
     */
    public void setDpid(DataPathId dpid) {
        this.dpid = dpid;
    }

    public BigPortNumber getPort() {
        return port;
    }

    public void setPort(BigPortNumber port) {
        this.port = port;
    }

    public static ConnectionPoint create(com.hp.sdn.model.ConnectionPoint connectionPoint) {
        return new ConnectionPoint(
                DataPathId.valueOf(connectionPoint.elementId().toString()),
                connectionPoint.interfaceId().port()
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConnectionPoint that = (ConnectionPoint) o;

        if (dpid != null ? !dpid.equals(that.dpid) : that.dpid != null) return false;
        return port != null ? port.equals(that.port) : that.port == null;

    }

    @Override
    public int hashCode() {
        int result = dpid != null ? dpid.hashCode() : 0;
        result = 31 * result + (port != null ? port.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ConnectionPoint{" +
                "dpid=" + dpid +
                ", port=" + port +
                '}';
    }

    /**
     * Both fields must be non-null; a port of 5 renders as the dpid text followed by [5].
     */
    public String toHumanString() {
        return String.format("%s[%d]", dpid.toString(), port.toLong());
    }

}
