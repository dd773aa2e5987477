/*
 * Ties an integer cluster id to a Topology; copy gives a new cluster with the same id and a
 * Topology.copy of the topology, so its switch and link sets are independent of the source.
 */
package com.beltalio.spear.businesslogic.topology.model;

public class TopologyCluster {

    private Integer clusterId;
    private Topology topology;

    public TopologyCluster(Integer clusterId, Topology topology) {
        this.clusterId = clusterId;
        this.topology = topology;
    }

    public TopologyCluster(TopologyCluster other) {
        this.clusterId = other.clusterId;
        this.topology = other.topology.copy();
    }

    public Integer getClusterId() {
        return clusterId;
    }

    public Topology getTopology() {
        return topology;
    }

    public TopologyCluster copy() {
        return new TopologyCluster(this);
    }

    @Override
    public String toString() {
        return "TopologyCluster{" +
                "clusterId=" + clusterId +
                ", topology=" + topology +
                '}';
    }

    /**
     * Unlike toString, this leaves out the cluster id.
     */
    public String toStringHuman() {
        return "TopologyCluster:" + topology.toStringHuman() + "}";
    }
}
