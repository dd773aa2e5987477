/*
 * Keeps numbered TopologyCluster entries in a concurrent map together with an isTree flag. Every
 * mutator is synchronized on the instance, while lookups read the map without the lock and rely on
 * ConcurrentHashMap for visibility. New entries either take a caller-chosen id through putCluster
 * or replaceCluster, both of which overwrite any entry already at that id, or receive the lowest
 * free id from addCluster. Copies duplicate each TopologyCluster through its own copy method.
 */
package com.beltalio.spear.businesslogic.topology.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusteredTopology {

    private static final Logger log = LoggerFactory.getLogger(ClusteredTopology.class);

    private Map<Integer, TopologyCluster> clusters = new ConcurrentHashMap<>();
    private volatile boolean isTree;

    public ClusteredTopology() {
        this(false);
    }

    public ClusteredTopology(boolean isTree) {
        this.isTree = isTree;
    }

    public void clear(boolean isTree) {
        synchronized (this) {
            clusters.clear();
            this.isTree = isTree;
        }
    }

    public ClusteredTopology(ClusteredTopology clusteredTopology) {
        // When reached through copy(), the source's monitor is held, so synchronized mutators on
        // the source cannot change its map while it is iterated here.
        synchronized (this) {
            clusters.clear();
            clusteredTopology.clusters.forEach(
                (id, cluster) -> {
                    clusters.put(id, cluster.copy());
                }
            );
            isTree = clusteredTopology.isTree;
        }
    }

    public boolean isTree() {
        return isTree;
    }

    public synchronized void putCluster(Integer id, Topology topology) {
        clusters.put(id, new TopologyCluster(id, topology));
        fix();
    }

    public synchronized Integer addCluster(Topology topology) {
        // Choosing the id and inserting under it happen under one lock, so two concurrent
        // addCluster calls cannot pick the same free id.
        Integer nextFreeIdentifier = getNextFreeIdentifier();
        clusters.put(nextFreeIdentifier, new TopologyCluster(nextFreeIdentifier, topology));
        fix();
        return nextFreeIdentifier;
    }

    public synchronized void replaceCluster(Integer topologyClusterId, Topology topology) {
        clusters.put(topologyClusterId, new TopologyCluster(topologyClusterId, topology));
        fix();
    }

    public synchronized void removeCluster(Integer topologyClusterId) {
        clusters.remove(topologyClusterId);
    }

    /**
     * Returns the live map, so changes callers make to it bypass the instance lock.
     */
    public Map<Integer, TopologyCluster> getClusters() {
        return clusters;
    }

    public Optional<TopologyCluster> getCluster(Integer id) {
        return Optional.ofNullable(clusters.get(id));
    }

    public Optional<TopologyCluster> getClusterWithSwitch(Switch sw) {
        return this.clusters.entrySet().stream()
                .map(Map.Entry::getValue)
                .filter(cluster -> cluster.getTopology().hasSwitch(sw))
                .findFirst();
    }

    /**
     * Like findFirst above, findAny gives no fixed choice when several clusters match, because
     * ConcurrentHashMap iteration order is unspecified.
     */
    public Optional<TopologyCluster> getClusterWithLink(TopologyLink link) {
        return this.clusters.entrySet().stream()
                .map(Map.Entry::getValue)
                .filter(cluster -> cluster.getTopology().hasLink(link))
                .findAny();
    }

    // Lowest positive id not yet in use, starting at 1
    private Integer getNextFreeIdentifier() {
        List<Integer> ids = new ArrayList<>(clusters.keySet());
        Collections.sort(ids);
        // Walks the sorted ids and returns the first position whose id does not match it: ids {1,
        // 2, 4} give 3, {1, 2, 3} fall through to 4, and an empty map gives 1.
        for (int i = 0 ; i < ids.size() ; i++) {
            if (ids.get(i) != i+1) {
                return i+1;
            }
        }
        return ids.size()+1;
    }

    public synchronized ClusteredTopology copy() {
        return new ClusteredTopology(this);
    }

    @Override
    public String toString() {
        return "ClusteredTopology{" +
               "clusters=" + clusters +
               '}';
    }

    private void fix() {
    }

    public String toStringHuman() {
        StringBuilder result = new StringBuilder();
        result.append("ClusteredTopology: ");
        result.append(isTree ? "isTree" : "NoTree");
        clusters.forEach(
                (id, cluster) -> {
                    result.append("\nCluster:" + cluster.toStringHuman() + "\n");
                }
        );
        return result.toString();
    }

}
