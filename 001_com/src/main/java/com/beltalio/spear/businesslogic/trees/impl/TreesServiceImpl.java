/*
 * Keeps a clustered view of the whole network and, keyed by id, tree views derived from it. Id 0
 * is calculated automatically from each cluster, and other ids start from a stored TreeEntity.
 * restart rebuilds the whole-network clusters first, because both kinds of tree are computed
 * cluster by cluster from them under the same cluster ids. applyChanges then updates the
 * whole-network view and every tree incrementally, and publishes a TreesChangedEvent that names
 * the changed trees. Mutations and most reads synchronize on the service instance.
 */
package com.beltalio.spear.businesslogic.trees.impl;

import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.businesslogic.topology.api.TopologyCalculator;
import com.beltalio.spear.businesslogic.topology.api.TopologyReader;
import com.beltalio.spear.businesslogic.topology.api.TopologyRepository;
import com.beltalio.spear.businesslogic.topology.model.ClusteredTopology;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.businesslogic.topology.model.TopologyChanges;
import com.beltalio.spear.businesslogic.topology.model.TopologyCluster;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.businesslogic.trees.api.TreesService;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.dao.repository.api.TreeEntityRepository;
import com.beltalio.spear.domain.annotation.AfterSpearStart;
import com.beltalio.spear.domain.entity.NetworkSettingsEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.domain.event.TreesChangedEvent;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
public class TreesServiceImpl implements TreesService {

    // Special key "0" - is a key for autotree
    private final ClusteredTopology entireTopology = new ClusteredTopology();
    /**
     * Maps each tree id to its clustered tree. Cluster ids inside each tree are copied from
     * entireTopology, which is what lets removeLink look up the matching whole-network cluster by
     * id.
     */
    private final Map<Long, ClusteredTopology> treesTopologies = new ConcurrentHashMap<>();

    @Autowired
    private TopologyReader topologyReader;

    @Autowired
    private TopologyCalculator topologyCalculator;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private TreeEntityRepository treeEntityRepository;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    private TopologyRepository topologyRepository;

    @AfterSpearStart
    @Order(value = 2)
    public void afterSpearStart() {
        restart();
    }

    @Override
    public void restart() {
        LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, "Initialize Trees Service");
        initializeEntireTopologyClusters();
        initializeAutoTree();
        intializeCustomTrees();
    }

    private void initializeEntireTopologyClusters() {
        synchronized (this) {
            entireTopology.clear(false);
            // Old clusters are cleared first, then clusters calculated from a copy() of the
            // repository's entire topology are added.
            Topology readedTopology = topologyRepository.getEntireTopology().copy();

            Set<Topology> entireTopologyClusters = topologyCalculator.calculateTopologyClusters(readedTopology);
            entireTopologyClusters.forEach(entireTopology::addCluster);
            fix();
        }
    }

    private void initializeAutoTree() {
        synchronized (this) {
            // The id 0 entry is replaced by a fresh tree-mode ClusteredTopology before it is
            // filled. It gets one calculated tree per whole-network cluster, under the same
            // cluster id. No event is published here.
            ClusteredTopology autoTopology = new ClusteredTopology(true);
            treesTopologies.put(0L, autoTopology);
            entireTopology.getClusters()
                    .forEach((id, cluster) -> autoTopology
                            .putCluster(id, topologyCalculator.calculateTree(cluster.getTopology())));
            fix();
        }

        LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, "InitializeAutotree in Trees Service");
    }


    private void intializeCustomTrees() {
        treeEntityRepository.findAll().forEach(this::initializeCustomTree);
    }

    /**
     * For each whole-network cluster, a non-empty stored tree that the cluster contains seeds the
     * calculation. Otherwise the cluster gets a freshly calculated tree, as in the auto tree.
     */
    private void initializeCustomTree(TreeEntity treeEntity) {
        TreesChangedEvent treesChangedEvent;
        synchronized (this) {
            Topology treeTopology = Topology.create(treeEntity);
            ClusteredTopology clusteredTreeTopology = new ClusteredTopology(true);
            treesTopologies.put(treeEntity.getId(), clusteredTreeTopology);

            entireTopology.getClusters().forEach((id , cluster) -> {
                Topology clusterTopology = cluster.getTopology();
                if (!treeTopology.isEmpty() && clusterTopology.contains(treeTopology)) {
                    clusteredTreeTopology.putCluster(id, topologyCalculator.calculateTreeBasedOnOtherTree(clusterTopology, treeTopology));
                } else {
                    clusteredTreeTopology.putCluster(id, topologyCalculator.calculateTree(clusterTopology));
                }
            });
            // The event carries a copy of the whole-network view, a new map holding the same tree
            // instances, and only this tree's id. It is built inside the lock but published after
            // leaving it, so the lock is not held while the event is published.
            Map<Long, ClusteredTopology> treesTopologiesCopy = new ConcurrentHashMap<>(treesTopologies);
            treesChangedEvent = new TreesChangedEvent(entireTopology.copy(), treesTopologiesCopy, new HashSet<>(Collections.singletonList(treeEntity.getId())));
        }
        //  Publish event
        applicationEventPublisher.publishEvent(treesChangedEvent);
    }


    @Override
    public void addTree(TreeEntity treeEntity) {
        initializeCustomTree(treeEntity);
    }

    @Override
    public void refreshTree(Long id) {
        // Null and 0 both mean the auto tree, which is rebuilt without publishing an event. Any
        // other id reloads its TreeEntity and rebuilds that tree, which does publish one.
        if (id == null || id == 0) {
            LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, "REFRESH TREE BEFORE {} {}", id, toString());
            initializeAutoTree();
            LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, "REFRESH TREE AFTER {} {}", id, toString());
        } else {
            TreeEntity treeEntity = treeEntityRepository.getOne(id);
            initializeCustomTree(treeEntity);
        }

    }

    @Override
    public boolean isTreeModified(TreeEntity treeEntity) {
        synchronized (this) {
            try {
                Topology savedTree = Topology.create(treeEntity);
                ClusteredTopology currentTree = getTree(treeEntity.getId());
                if (currentTree == null) {
                    LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, "isTreeModified: currentTree is null");
                    return false;
                }
                Set<TopologyLink> savedTreeLinks = savedTree.getLinks();
                Set<TopologyLink> currentTreeLinks = currentTree.getClusters().entrySet().stream()
                        .flatMap(e -> e.getValue().getTopology().getLinks().stream())
                        .collect(Collectors.toSet());
                return !currentTreeLinks.containsAll(savedTreeLinks);
            } catch (Exception e) {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, "Exception in isTreeModified: {} {}", treeEntity, e);
                return false;
            }
        }
    }

    @Override
    public void removeTree(Long id) {
        synchronized (this) {
            // Only the in-memory tree is dropped; no event is published.
            treesTopologies.remove(id);
        }
    }

    /**
     * Null becomes 0, and an unknown id falls back to the auto tree. The result is whatever copy()
     * returns. If id 0 is also absent, copy() on null throws NullPointerException, the retry
     * throws again, and null is returned.
     */
    @Override
    public ClusteredTopology getTree(Long id) {
        synchronized (this) {
            if (id == null) {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "getTree(null), null fixed to 0");
                id = 0L;
            }
            try {
                ClusteredTopology clusteredTopology = treesTopologies.get(id);
                return clusteredTopology == null ? treesTopologies.get(0L).copy() : treesTopologies.get(id).copy();
            } catch (NullPointerException e1) {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "getTree({}) is null, return getTree(0), treesTopologies size: {})", id, treesTopologies.size());
                try {
                    return treesTopologies.get(0L).copy();
                } catch (Exception e2) {
                    LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "treesTopologies is empty");
                    return null;
                }
            }
        }
    }

    @Override
    public ClusteredTopology getMainTree() {
        synchronized (this) {
            // Uses the main tree chosen in the network settings, or the auto tree when none is
            // set.
            NetworkSettingsEntity networkSettings = settingsService.getNetworkSettings();
            TreeEntity mainTree = networkSettings.getMainTree();
            if (mainTree != null) {
                return getTree(mainTree.getId());
            } else {
                return getTree(0L);
            }
        }
    }


    /**
     * Changes are applied in a fixed order: removed links, removed switches, new switches, new
     * links. Links are removed before switches so removeLink can split a switch off into its own
     * cluster, which removeSwitch drops only when it holds at most one switch. New switches go
     * before new links so addLink finds a cluster for both ends. Each step updates entireTopology
     * before the trees, and removeLink's tree case relies on that.
     */
    public void applyChanges(TopologyChanges topologyChanges) {
        Set<Long> changedTrees = new HashSet<>();
        TreesChangedEvent treesChangedEvent;
        synchronized (this) {
            for (TopologyLink link : topologyChanges.getRemovedLinks()) {
                removeLink(entireTopology, link);
                treesTopologies.forEach((id, treeClusters) -> {
                    boolean changed = removeLink(treeClusters, link);
                    if (changed) {
                        changedTrees.add(id);
                    }
                });

            }
            for (Switch s : topologyChanges.getRemovedSwitches()) {
                removeSwitch(entireTopology, s);
                // removeSwitch returns true on every call, so each removed switch marks every tree
                // as changed.
                treesTopologies.forEach((id, treeClusters) -> {
                    boolean changed = removeSwitch(treeClusters, s);
                    if (changed) {
                        changedTrees.add(id);
                    }
                });
            }
            for (Switch s : topologyChanges.getNewSwitches()) {
                addSwitch(entireTopology, s);
                treesTopologies.forEach((id, treeClusters) -> {
                    boolean changed = addSwitch(treeClusters, s);
                    if (changed) {
                        changedTrees.add(id);
                    }
                });
            }
            for (TopologyLink link : topologyChanges.getNewLinks()) {
                addLink(entireTopology, link);
                treesTopologies.forEach((id, treeClusters) -> {
                    boolean changed = addLink(treeClusters, link);
                    if (changed) {
                        changedTrees.add(id);
                    }
                });
            }


            fix();
            // The new map holds the same ClusteredTopology instances as treesTopologies; only
            // entireTopology goes through copy().
            Map<Long, ClusteredTopology> treesTopologiesCopy = new ConcurrentHashMap<>(treesTopologies);
            treesChangedEvent = new TreesChangedEvent(entireTopology.copy(), treesTopologiesCopy, changedTrees);
        }
        //  Publish event
        applicationEventPublisher.publishEvent(treesChangedEvent);
    }

    @Override
    public boolean isTreeUsed(TreeEntity treeEntity) {
        return false;
    }

    @Override
    public long getModifiedTreesCount() {
        // Counts stored trees that isTreeModified reports, each call taking the lock on its own.
        long count = 0;
        for (TreeEntity treeEntity : treeEntityRepository.findAll()) {
            if (isTreeModified(treeEntity)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Locks the given topology rather than the service. Returns false when a cluster already holds
     * the switch; otherwise the switch becomes a new one-switch cluster.
     */
    private boolean addSwitch(ClusteredTopology clusteredTopology, Switch s) {
        synchronized (clusteredTopology) {
            if (clusteredTopology.getClusterWithSwitch(s).isPresent()) {
                return false;
            }
            clusteredTopology.addCluster(Topology.createWithSwitch(s));
            return true;
        }
    }

    /**
     * Adds link to a tree. returns true if tree was modified (clusters joined or cluster links number increased)
     */
    public boolean addLink(ClusteredTopology clusteredTopology, TopologyLink link) {
        if (clusteredTopology == null) {
            LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "addLink: clusteredTopology is null");
            return false;
        }
        synchronized (this) {
            Switch firstSwitch = new Switch(link.getFirstConnectionPoint().getDpid());
            Switch secondSwitch = new Switch(link.getSecondConnectionPoint().getDpid());
            if (firstSwitch == null || secondSwitch == null) {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "addLink: one switch in link is null");
                return false;
            }
            // Endpoints are looked up by dpid only, and the ports are ignored.
            TopologyCluster firstCluster = clusteredTopology.getClusterWithSwitch(firstSwitch).orElse(null);
            TopologyCluster secondCluster = clusteredTopology.getClusterWithSwitch(secondSwitch).orElse(null);
            // When both ends are in one cluster, a plain topology gains the link. A tree-mode
            // topology is left as it is, and the method falls through to false.
            if (firstCluster != null && firstCluster.equals(secondCluster)) {
                if (!clusteredTopology.isTree()) {
                    firstCluster.getTopology().addLink(link);
                    return true;
                }
            } else if (firstCluster != null && secondCluster != null) {
                // When the ends are in two different clusters, the second cluster is removed and
                // the first is replaced by both topologies joined plus the new link, keeping the
                // first cluster's id. For example, A in cluster 1 and B in cluster 2 leaves a
                // single cluster 1 holding A, B and the link A–B.
                clusteredTopology.removeCluster(secondCluster.getClusterId());
                Topology joinedTopology = Topology.joined(firstCluster.getTopology(), secondCluster.getTopology());
                joinedTopology.addLink(link);
                clusteredTopology.replaceCluster(firstCluster.getClusterId(), joinedTopology);
                return true;
            } else {
                // Reached when either end has no cluster, which applyChanges avoids for the
                // switches it adds first.
                LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "addLink: one cluster is null");
                return false;
            }
        }
        return false;
    }

    private boolean removeLink(ClusteredTopology clusteredTopology, TopologyLink link) {
        if (clusteredTopology == null) {
            LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "removeLink: clusteredTopology is null");
            return false;
        }
        synchronized (this) {
            // Returns false when no cluster holds the link. Otherwise the link is removed, and the
            // component of each end is found within what is left of that cluster.
            Optional<TopologyCluster> clusterOptional = clusteredTopology.getClusterWithLink(link);
            if (clusterOptional.isPresent()) {
                TopologyCluster cluster = clusterOptional.get();

                Topology clusterTopology = cluster.getTopology();

                Switch firstSwitch = Switch.create(link.getFirstConnectionPoint().getDpid());
                Switch secondSwitch = Switch.create(link.getSecondConnectionPoint().getDpid());

                clusterTopology.removeLink(link);
                Topology firstCluster = topologyCalculator.calculateTopologyClusterForElement(clusterTopology, firstSwitch);
                Topology secondCluster = topologyCalculator.calculateTopologyClusterForElement(clusterTopology, secondSwitch);

                // if clusteredTopology is not a tree
                if (!clusteredTopology.isTree()) {
                    // A plain topology is split only when the removal disconnected the two ends:
                    // the original id keeps the first end's component, and the second becomes a
                    // new cluster.
                    if (!firstCluster.equals(secondCluster)) {
                        clusteredTopology.replaceCluster(cluster.getClusterId(), firstCluster);
                        clusteredTopology.addCluster(secondCluster);
                    }
                } else {
                    // if clusteredTopology is tree
                    TopologyCluster cluster2 = entireTopology.getCluster(cluster.getClusterId()).orElse(null);
                    // In a tree, the whole-network cluster with the same id is searched for
                    // another link joining the two parts; applyChanges has already processed the
                    // removed link there. If one is found, it is added to the tree's topology and
                    // the tree stays one cluster. Otherwise the tree is split as a plain topology
                    // would be.
                    if (cluster2 == null) {
                        LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "TreeService: RemoveLink: cluser2 is null");
                        return false;
                    }

                    TopologyLink alternativeLink = topologyCalculator.findLinkBetweenClusters(firstCluster, secondCluster, cluster2.getTopology());
                    if (alternativeLink == null) {
                        clusteredTopology.replaceCluster(cluster.getClusterId(), firstCluster);
                        clusteredTopology.addCluster(secondCluster);
                    } else {
                        clusterTopology.addLink(alternativeLink);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private boolean removeSwitch(ClusteredTopology clusteredTopology, Switch s) {
        synchronized (this) {
            try {
                // Only a cluster with at most one switch is removed, so a switch that still shares
                // its cluster with others stays. The method reports true in every case, even when
                // nothing changed or an exception was caught.
                Optional<TopologyCluster> clusterOptional = clusteredTopology.getClusterWithSwitch(s);

                if (clusterOptional.isPresent()) {
                    TopologyCluster cluster = clusterOptional.get();

                    if (cluster.getTopology().getSwitches().size() <= 1) {
                        clusteredTopology.removeCluster(cluster.getClusterId());
                    }
                }
                fix();
            } catch (Exception e) {
                // If the debug-level call returns false, only the exception message is logged, at
                // warning level.
                if (!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, "TreesService: removeSwitch exception {}", e)) {
                    LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "TreesService: removeSwitch exception {}", e.getMessage());
                }
            }
        }
        return true;
    }

    private void fix() {
    }

    public Set<ConnectionPoint> getTreeConnectionPoints(Long id) {
        Set<ConnectionPoint> result = new HashSet<>();

        // Collects both endpoints of every link in every cluster of the tree that getTree returns,
        // including its fallback. Shared endpoints appear once, and switches without links add
        // nothing. A null tree gives an empty set.
        ClusteredTopology clusteredTopology = getTree(id);
        if (clusteredTopology == null) {
            LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, LogHelper.LogCode.TRES01, "TreeService: ClusteredTopology is null");
            return result;
        }

        clusteredTopology.getClusters().forEach((cluster_id, cluster) -> {

                    Set<TopologyLink> links = cluster.getTopology().getLinks();
                    links.forEach(link -> {
                        result.add(link.getFirstConnectionPoint());
                        result.add(link.getSecondConnectionPoint());
                    });
                }
        );
        return result;
    }

    /**
     * Builds the same text as toStringHuman; refreshTree's debug logging uses it.
     */
    public String toString() {
        String result = "\n===========================TreesService============================\nENTIRE TOPOLOGY: " + entireTopology.toStringHuman()
                + "\n\nTREES TOPOLOGIES:";
        for (Map.Entry<Long, ClusteredTopology> ct : treesTopologies.entrySet()) {
            result += "\n" + "   TREE (" + ct.getKey() + "):" + ct.getValue().toStringHuman();
        }
        return result;
    }



    @Override
    public String toStringHuman() {
        String result = "\n===========================TreesService============================\nENTIRE TOPOLOGY: " + entireTopology.toStringHuman()
                + "\n\nTREES TOPOLOGIES:";
        for (Map.Entry<Long, ClusteredTopology> ct : treesTopologies.entrySet()) {
            result += "\n" + "   TREE (" + ct.getKey() + "):" + ct.getValue().toStringHuman();
        }
        return result;
    }
}
