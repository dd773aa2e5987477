/*
 * Holds a set of Cluster values backed by a ConcurrentHashMap and serializes its mutators and
 * lookups by locking on that set. After each add, remove, copy or replace, fix() prunes clusters
 * with no switches or with a single switch already covered by a bigger cluster. Copying builds
 * each stored cluster anew through Cluster's copy constructor, and lookups return the first match
 * in the set's unspecified order, or null.
 */
package com.beltalio.spear.businesslogic.topology.model;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ClustersDatabase {

    private Set<Cluster> clusters = Collections.newSetFromMap(new ConcurrentHashMap<Cluster, Boolean>());;

    public ClustersDatabase() {}

    public ClustersDatabase(ClustersDatabase clustersDatabase) {
        synchronized (clusters) {
            for (Cluster cluster : clustersDatabase.getClusters()) {
                clusters.add(new Cluster(cluster));
            }
            fix();
        }
    }

    public void addCluster(Cluster cluster) {
        synchronized (clusters) {
            if (cluster != null) {
                // Set semantics make adding a cluster equal to a stored one a no-op, since
                // equality compares both topologies.
                clusters.add(cluster);
                fix();
            }
        }
    }

    public void removeCluster(Cluster cluster) {
        synchronized (clusters) {
            if (cluster != null) {
                clusters.remove(cluster);
                fix();
            }
        }
    }

    public Set<Cluster> getClusters() {
        return clusters;
    }

    public Cluster getClusterWithSwitch(Switch sw) {
        synchronized (clusters) {
            for (Cluster cluster : clusters) {
                if (cluster.hasSwitch(sw)) {
                    return cluster;
                }
            }
            return null;
        }
    }

    public Cluster getClusterWithLink(TopologyLink link) {
        synchronized (clusters) {
            for (Cluster cluster : clusters) {
                if (cluster.hasLink(link)) {
                    return cluster;
                }
            }
            return null;
        }
    }

    public Set<TopologyLink> getTreeLinks(Switch sw) {
        // The switch must belong to some stored cluster, because getClusterWithSwitch yields null
        // otherwise and its result is dereferenced.
        return getClusterWithSwitch(sw).getTreeTopology().getLinks();
    }

    public void clear() {
        synchronized (clusters) {
            clusters.clear();
        }
    }

    public void replace(ClustersDatabase clustersDatabase) {
        synchronized (clusters) {
            clusters.clear();
            for (Cluster cluster : clustersDatabase.getClusters()) {
                clusters.add(new Cluster(cluster));
            }
            fix();
        }
    }

    // Drops empty clusters and single-switch clusters whose switch already belongs to a larger cluster
    private void fix() {
        // Removing from the set while iterating it is allowed because the ConcurrentHashMap-backed
        // iterator is weakly consistent and does not throw ConcurrentModificationException.
        for (Cluster cluster : clusters) {
            if (!cluster.hasSwitches()) {
                clusters.remove(cluster);
                continue;
            }
            if (cluster.getEntireTopology().getSwitches().size() == 1) {
                // Example: with clusters {s1} and {s1, s2}, the first holds one switch, the inner
                // loop finds {s1, s2} with more than one switch containing s1, and {s1} is
                // removed.
                Switch sw = cluster.getEntireTopology().getSwitches().stream().findFirst().orElse(null);
                if (sw != null) {
                    for (Cluster cluster2 : clusters) {
                        if (cluster2.getEntireTopology().getSwitches().size() > 1 &&
                                cluster2.getEntireTopology().hasSwitch(sw)
                        ) {
                            clusters.remove(cluster);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "ClustersDatabase{" +
                "clusters=" + clusters +
                '}';
    }

    public String toStringHuman() {
        String result = "ClustersDatabase{";
        for (Cluster cluster : clusters) {
            result += "\n" + cluster.toStringHuman();
        }
        return result + "}";
    }

}
