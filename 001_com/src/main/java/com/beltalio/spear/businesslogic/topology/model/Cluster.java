/*
 * Pairs two Topology objects for one group of switches: an entire topology, which answers the
 * switch and link membership queries, and a tree topology, which only hasTreeLink consults.
 * Clusters come either from a single switch through createWithSwitch or from merging existing
 * clusters through joined, which feeds each side separately into Topology.joined. Equality and
 * hashing cover both topologies, so clusters behave as values in hash-based sets.
 */
package com.beltalio.spear.businesslogic.topology.model;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cluster {

    private static final Logger log = LoggerFactory.getLogger(Cluster.class);

    private Topology entireTopology;
    private Topology treeTopology;

    public Cluster(Topology entireTopology, Topology treeTopology) {
        this.entireTopology = entireTopology;
        this.treeTopology = treeTopology;
    }

    /**
     * Builds fresh Topology instances through Topology's copy constructor, so the new cluster
     * never holds the same Topology objects as the source.
     */
    public Cluster(Cluster cluster) {
        this.entireTopology = new Topology(cluster.getEntireTopology());
        this.treeTopology = new Topology(cluster.getTreeTopology());
    }

    public Topology getEntireTopology() {
        return entireTopology;
    }

    public Topology getTreeTopology() {
        return treeTopology;
    }

    public boolean hasSwitch(Switch sw) {
        return this.entireTopology.hasSwitch(sw);
    }

    /**
     * ClustersDatabase pruning relies on this: a cluster whose entire topology has no switches
     * reports false and is dropped there.
     */
    public boolean hasSwitches() {
        return entireTopology.getSwitches().size() > 0;
    }

    public boolean hasLink(TopologyLink link) {
        return entireTopology.hasLink(link);
    }

    public boolean hasTreeLink(TopologyLink link) {
        return treeTopology.hasLink(link);
    }

    public static Cluster joined(Cluster... clusters) {
        // Hash sets collapse equal topologies before merging, so joining a cluster with itself
        // passes one topology to each Topology.joined call; with no arguments both sets are empty.
        Set<Topology> entireClusterTopologies = new HashSet<>();
        Set<Topology> treeClusterTopologies = new HashSet<>();
        for (Cluster cluster : clusters) {
            entireClusterTopologies.add(cluster.getEntireTopology());
            treeClusterTopologies.add(cluster.getTreeTopology());
        }
        return new Cluster(
                Topology.joined(entireClusterTopologies),
                Topology.joined(treeClusterTopologies)
        );
    }

    /**
     * The given switch is added to both topologies.
     */
    public static Cluster createWithSwitch(Switch sw) {
        Topology entireClusterTopology = new Topology();
        Topology treeClusterTopology = new Topology();
        entireClusterTopology.addSwitch(sw);
        treeClusterTopology.addSwitch(sw);
        return new Cluster(
                entireClusterTopology,
                treeClusterTopology
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Cluster cluster = (Cluster) o;

        if (!entireTopology.equals(cluster.entireTopology)) return false;
        return treeTopology.equals(cluster.treeTopology);

    }

    @Override
    public int hashCode() {
        // The hash depends on both topologies, so a Topology changed after its Cluster is stored
        // in a hash-based set, as ClustersDatabase does, leaves that entry under a stale hash.
        int result = entireTopology.hashCode();
        result = 31 * result + treeTopology.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "\nCluster.entireTopology:\n" + entireTopology.toStringHuman() + "\n" +
               "Cluster.treeTopology:\n" + treeTopology.toStringHuman();
    }

    public String toStringHuman() {
        return "\nCluster.entireTopology:\n" + entireTopology.toStringHuman() + "\n" +
               "Cluster.treeTopology:\n" + treeTopology.toStringHuman();
    }

}
