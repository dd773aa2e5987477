/*
 * Applies a batch of topology changes to the in-memory model and announces the result.
 * applyTopologyChanges runs under the write lock. It updates the entire topology, rebuilds the
 * cluster database on a copy, and forwards the batch to the trees service. It then publishes
 * per-switch and per-link events and passes the new links to the hosts service. Each cluster keeps
 * a tree topology beside its entire topology, and extra links inside a cluster are tracked as
 * secondary links in the links repository. updateTopologyElementsEntities separately stores switch
 * and link records and bumps their change counters.
 */
package com.beltalio.spear.businesslogic.topology.changes.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.mysema.query.jpa.impl.JPAUpdateClause;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.hosts.api.HostsService;
import com.beltalio.spear.businesslogic.topology.api.TopologyCalculator;
import com.beltalio.spear.businesslogic.topology.api.TopologyLinksRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologyRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologySwitchesManager;
import com.beltalio.spear.businesslogic.topology.api.TopologySwitchesRepository;
import com.beltalio.spear.businesslogic.topology.changes.api.TopologyChangesApplyerService;
import com.beltalio.spear.businesslogic.topology.model.Cluster;
import com.beltalio.spear.businesslogic.topology.model.ClustersDatabase;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.businesslogic.topology.model.TopologyChanges;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.businesslogic.trees.api.TreesService;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.QSwitchEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.event.DirectLinkEvent;
import com.beltalio.spear.domain.event.DirectSwitchEvent;
import com.beltalio.spear.domain.event.TopologyActionsEvent;
import com.beltalio.spear.domain.event.TopologyChangedEvent;
import com.beltalio.spear.domain.event.enums.LinkEventType;
import com.beltalio.spear.domain.event.enums.SwitchEventType;
import com.beltalio.spear.domain.event.enums.TopologyActionEventType;
import com.beltalio.spear.utils.SetUtils;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class TopologyChangesApplyerServiceImpl implements TopologyChangesApplyerService
{
    @Autowired
    private HostsService                hostsService;
    @Autowired
    private TopologySwitchesManager     topologySwitchesManager;
    @Autowired
    private TopologyRepository          topologyRepository;
    @Autowired
    private TopologyLinksRepository     topologyLinksRepository;
    @Autowired
    private TopologySwitchesRepository  topologySwitchesRepository;
    @Autowired
    private TopologyCalculator          topologyCalculator;
    @Autowired
    private HPAdapterService            hpAdapterService;
    @Autowired
    private DatabaseService             databaseService;
    @Autowired
    private ApplicationEventPublisher   publisher;
    @Autowired
    private TreesService                treesService;

    /**
     * Handed out by readWriteLock(); applyTopologyChanges holds the write side for a whole batch,
     * so a holder of the read side sees a batch either not started or fully applied.
     */
    private final ReentrantReadWriteLock    readWriteLock = new ReentrantReadWriteLock();

    @Override
    public void applyTopologyChanges(TopologyChanges topologyChanges)
    {
        // Taken before the start event and released in finally, so both the start and end events
        // are published while the lock is held. If a step throws, the lock is still released but
        // CHANGES_APPLYING_END is not published.
        readWriteLock.writeLock().lock();
        try
        {
            publisher.publishEvent(new TopologyActionsEvent(TopologyActionEventType.CHANGES_APPLYING_START));
            // When the topology service is not running, the model is left as it is, but the log
            // entry and every element event below are still published for the batch.
            if (topologyRepository.isTopologyServiceRunning())
            {
                applyEntireTopologyChanges(topologyChanges);
                applyClustersTopologyChanges(topologyChanges);
                treesService.applyChanges(topologyChanges);
            }
            LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG,
                          LogHelper.LogCode.TCA01,
                          "Apply topology changes:\n{}\n{}\n{}",
                          new Object[]{topologyRepository.getEntireTopology().toStringHuman(),
                                       topologyRepository.getClustersDatabase().toStringHuman(),
                                       treesService.toStringHuman()});
            // Events go out in the order new switches, new links, removed links, removed switches.
            // A switch is announced READY before links touching it are announced, and removed
            // links are announced before their switch is DISCONNECTED.
            topologyChanges.getNewSwitches().forEach(s -> publisher.publishEvent(new DirectSwitchEvent(s.getDataPathId(),
                                                                                                       SwitchEventType.READY,
                                                                                                       false)));
            topologyChanges.getNewLinks().forEach(l -> {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG,
                              LogHelper.LogCode.TCA02,
                              "Flow synchronizer published the event after the topo changes: Link ADDED {}",
                              new Object[]{l.toStringHuman()});
                publisher.publishEvent(new DirectLinkEvent(l,
                                                           LinkEventType.LINK_ADDED,
                                                           false));
            });
            topologyChanges.getRemovedLinks().forEach(l -> {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG,
                              LogHelper.LogCode.TCA03,
                              "Flow synchronizer published the event after the topo changes: Link REMOVED {}",
                              new Object[]{l.toStringHuman()});
                publisher.publishEvent(new DirectLinkEvent(l,
                                                           LinkEventType.LINK_REMOVED,
                                                           false));
            });
            topologyChanges.getRemovedSwitches().forEach(s -> publisher.publishEvent(new DirectSwitchEvent(s.getDataPathId(),
                                                                                                           SwitchEventType.DISCONNECTED,
                                                                                                           false)));
            // Runs after all link events, with every new link of this batch.
            hostsService.disconnectHostsCollidingWithNewLinks(topologyChanges.getNewLinks());
            publisher.publishEvent(new TopologyActionsEvent(TopologyActionEventType.CHANGES_APPLYING_END));
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Stores records for new switches and links; removed elements are not deleted here. Switches
     * are handled first so the link loop can find both endpoint switch records by dpid, including
     * switches that arrived in the same batch. When initial is true, change counters are left
     * untouched.
     */
    @Override
    public void updateTopologyElementsEntities(TopologyChanges topologyChanges,
                                               boolean initial)
    {
        // NOTE: update switch entities
        for (Switch s : topologyChanges.getNewSwitches())
        {
            boolean update = true;
            // Adapter info is read before the lookup because both the new-record and
            // existing-record paths need its negotiated version.
            DataPathInfo info = hpAdapterService.getDataPathInfo(s.getDataPathId());

            SwitchEntity switchEntity = null;
            switchEntity = databaseService.findSwitchByDpid(s.getDataPathId());

            // Only a switch with no stored record gets a model and name: manufacturer "M" and
            // hardware "H" give model "M / H" and name "M / H_" followed by the remote address. An
            // existing record keeps its model and name; in both cases the OpenFlow version is
            // refreshed.
            if (switchEntity == null)
            {
                switchEntity = new SwitchEntity();
                update = false;
                switchEntity.setDpid(s.getDataPathId());
                switchEntity.setModel(info.manufacturerDescription() + " / " + info.hardwareDescription());
                switchEntity.setName(switchEntity.getModel() + "_" + info.remoteAddress().toString());
            }
            switchEntity.setOpenFlowVersion(info.negotiated().code());
            // update separates an existing record, which is updated, from the one just created,
            // which is saved.
            if (update)
            {
                databaseService.update(switchEntity);
            }
            else
            {
                databaseService.save(switchEntity);
            }
        }
        // update link entities
        for (TopologyLink link : topologyChanges.getNewLinks())
        {
            LinkEntity linkEntity = databaseService.findLink(link);
            // Links already stored are left as they are. A new link record takes both endpoint
            // switch records and the two port numbers as longs.
            if (linkEntity == null)
            {
                SwitchEntity s1 = databaseService.findSwitchByDpid(link.getFirstConnectionPoint()
                        .getDpid());
                SwitchEntity s2 = databaseService.findSwitchByDpid(link.getSecondConnectionPoint()
                        .getDpid());

                linkEntity = new LinkEntity();
                linkEntity.setFirstDeviceEntity(s1);
                linkEntity.setFirstPort(link.getFirstConnectionPoint()
                        .getPort()
                        .toLong());
                linkEntity.setSecondDeviceEntity(s2);
                linkEntity.setSecondPort(link.getSecondConnectionPoint()
                        .getPort()
                        .toLong());
                databaseService.save(linkEntity);
            }
        }

        // Changes from the initial load are stored but not counted as state changes.
        if (!initial)
        {
            updateElementsChangesCounters(topologyChanges);
        }
    }

    /**
     * Increments the stored change counter of each switch that appeared or disappeared in the
     * batch with one bulk update. It then increments each stored link that was added or removed,
     * one record at a time.
     */
    private void updateElementsChangesCounters(TopologyChanges topologyChanges)
    {
        // Ids are gathered into a set, so a dpid both new and removed counts once: new {A} and
        // removed {A, B} give {A, B}, and each of those rows rises by 1.
        Set<DataPathId> dpidsWithChanges = topologyChanges.getRemovedSwitches()
                .stream()
                .map(Switch::getDataPathId)
                .collect(Collectors.toSet());
        dpidsWithChanges.addAll(topologyChanges.getNewSwitches()
                                        .stream()
                                        .map(Switch::getDataPathId)
                                        .collect(Collectors.toSet()));
        QSwitchEntity qSwitchEntity = QSwitchEntity.switchEntity;
        // Querydsl bulk update setting stateChangeCount to stateChangeCount + 1 where dpid is in
        // the set; a switch with no stored record matches no row.
        JPAUpdateClause updateSwitchesQuery = databaseService.getUpdateQuery(qSwitchEntity)
                .where(qSwitchEntity.dpid.in(dpidsWithChanges))
                .set(qSwitchEntity.stateChangeCount,
                     qSwitchEntity.stateChangeCount.add(1));
        databaseService.execute(updateSwitchesQuery);

        for (TopologyLink link : SetUtils.union(topologyChanges.getNewLinks(),
                                                topologyChanges.getRemovedLinks()))
        {
            LinkEntity linkEntity = databaseService.findLink(link);
            // A link with no stored record is skipped, such as a removed link that was never
            // stored.
            if (linkEntity != null)
            {
                linkEntity.incrementStateChangeCount();
                databaseService.update(linkEntity);
            }
        }
    }

    // ------------------------
    // entire topology
    // ------------------------

    private void applyEntireTopologyChanges(TopologyChanges changes)
    {
        // Holds the entire topology's monitor for the whole batch, so code synchronizing on the
        // same object sees none or all of it. Removals come before additions, links are removed
        // before switches, and switches are added before links. Links therefore go before the
        // switches they join, and new switches exist before new links are added.
        synchronized (topologyRepository.getEntireTopology())
        {
            for (TopologyLink link : changes.getRemovedLinks())
            {
                topologyRepository.getEntireTopology().removeLink(link);
            }
            for (Switch s : changes.getRemovedSwitches())
            {
                topologyRepository.getEntireTopology().removeSwitch(s);
            }
            for (Switch s : changes.getNewSwitches())
            {
                topologyRepository.getEntireTopology().addSwitch(s);
            }
            for (TopologyLink link : changes.getNewLinks())
            {
                topologyRepository.getEntireTopology().addLink(link);
            }
        }
    }

    // ------------------------
    // clusters topology
    // ------------------------

    private void applyClustersTopologyChanges(TopologyChanges topologyChanges)
    {
        // Set when a cluster's tree gains or loses a link, or when a new link finds no cluster for
        // an endpoint; it is reported in the TopologyChangedEvent.
        boolean treeTopologyChanged = false;
        ClustersDatabase temporaryClustersDatabase;
        // All cluster work happens on a copy taken under the live database's monitor, so readers
        // of the live database keep seeing the old clusters until the single replace below.
        synchronized (topologyRepository.getClustersDatabase())
        {
            temporaryClustersDatabase = new ClustersDatabase(topologyRepository.getClustersDatabase());
        }
        // Removed links
        for (TopologyLink link : topologyChanges.getRemovedLinks())
        {
            // Called for every removed link before its cluster is looked up.
            topologyLinksRepository.removeSecondaryLink(link);
            Cluster cluster = temporaryClustersDatabase.getClusterWithLink(link);
            if (cluster != null)
            {
                // Both topologies are held by reference and changed in place. Each change is
                // bracketed by removeCluster and addCluster so the database holds the cluster
                // again with its changed contents.
                Topology clusterTreeTopology = cluster.getTreeTopology();
                Topology clusterEntireTopology = cluster.getEntireTopology();
                // Remove the link from the entire topology
                temporaryClustersDatabase.removeCluster(cluster);
                clusterEntireTopology.removeLink(link);
                temporaryClustersDatabase.addCluster(cluster);
                // Only a tree link forces restructuring; losing a non-tree link just shrinks the
                // entire topology.
                if (cluster.hasTreeLink(link))
                {
                    // There are 2 cases: either split a cluster into L1 and L2 or find another path between L1 and L2
                    temporaryClustersDatabase.removeCluster(cluster);
                    // Remove the link
                    clusterTreeTopology.removeLink(link);
                    temporaryClustersDatabase.addCluster(cluster);
                    // Calculate new cluster topologies
                    Switch firstSwitch = new Switch(link.getFirstConnectionPoint()
                                                            .getDpid());
                    Switch secondSwitch = new Switch(link.getSecondConnectionPoint()
                                                             .getDpid());
                    // With the link gone the tree falls apart, and each endpoint's reachable part
                    // is computed from the tree topology. For example, tree A-B-C losing A-B gives
                    // parts {A} and {B, C}.
                    Topology firstPart = topologyCalculator.calculateTopologyClusterForElement(clusterTreeTopology,
                                                                                               firstSwitch);
                    Topology secondPart = topologyCalculator.calculateTopologyClusterForElement(clusterTreeTopology,
                                                                                                secondSwitch);
                    // Find a link between parts
                    TopologyLink newLink = topologyLinksRepository.findLinkBetweenClusters(firstPart,
                                                                                           secondPart,
                                                                                           clusterEntireTopology);
                    // No other link in the entire topology joins the parts, so the cluster becomes
                    // two. Each one's entire topology is recomputed from its endpoint switch, and
                    // each keeps the matching tree part.
                    if (newLink == null)
                    {
                        // Split cluster into 2 parts
                        temporaryClustersDatabase.removeCluster(cluster);
                        temporaryClustersDatabase.addCluster(new Cluster(topologyCalculator.calculateTopologyClusterForElement(clusterEntireTopology,
                                                                                                                               firstSwitch),
                                                                         firstPart));
                        temporaryClustersDatabase.addCluster(new Cluster(topologyCalculator.calculateTopologyClusterForElement(clusterEntireTopology,
                                                                                                                               secondSwitch),
                                                                         secondPart));
                    }
                    else
                    {
                        // There is another link between parts. We join the parts.
                        temporaryClustersDatabase.removeCluster(cluster);
                        // The replacement link joins the tree, so it is removed from the secondary
                        // links.
                        clusterTreeTopology.addLink(newLink);
                        temporaryClustersDatabase.addCluster(cluster);
                        topologyLinksRepository.removeSecondaryLink(newLink);
                    }
                    // Set in both branches, because the tree either lost a link or had it
                    // replaced.
                    treeTopologyChanged = true;
                }
            }
        }

        // Removed switches.
        for (Switch s : topologyChanges.getRemovedSwitches())
        {
            Cluster cluster = temporaryClustersDatabase.getClusterWithSwitch(s);
            // A cluster is dropped only when its entire topology has at most one switch; a switch
            // leaving a larger cluster does not change that cluster in this loop.
            if (cluster != null && cluster.getEntireTopology()
                    .getSwitches()
                    .size() <= 1)
            {
                temporaryClustersDatabase.removeCluster(cluster);
            }
        }

        // Added switches
        for (Switch s : topologyChanges.getNewSwitches())
        {
            // New switches get single-switch clusters before links are processed, so a new link
            // between two new switches finds a cluster for each end and joins them.
            Cluster newClusterWithOneSwitch = Cluster.createWithSwitch(s);
            temporaryClustersDatabase.addCluster(newClusterWithOneSwitch);
        }

        // Added links
        for (TopologyLink link : topologyChanges.getNewLinks())
        {
            Switch firstSwitch = new Switch(link.getFirstConnectionPoint()
                                                    .getDpid());
            Switch secondSwitch = new Switch(link.getSecondConnectionPoint()
                                                     .getDpid());
            Cluster firstCluster = temporaryClustersDatabase.getClusterWithSwitch(firstSwitch);
            Cluster secondCluster = temporaryClustersDatabase.getClusterWithSwitch(secondSwitch);
            // Clusters are looked up by endpoint dpid. When both ends share a cluster, the link
            // goes only into the entire topology and becomes secondary, and the tree is unchanged.
            if (firstCluster != null && firstCluster.equals(secondCluster))
            {
                // A secondary link in the same cluster
                temporaryClustersDatabase.removeCluster(firstCluster);
                firstCluster.getEntireTopology()
                        .addLink(link);
                temporaryClustersDatabase.addCluster(firstCluster);
                topologyLinksRepository.addSecondaryLink(link);
            }
            else if (firstCluster != null && secondCluster != null)
            {
                // The link joins 2 clusters
                temporaryClustersDatabase.removeCluster(firstCluster);
                temporaryClustersDatabase.removeCluster(secondCluster);
                // The endpoints lie in different clusters, so the link becomes a tree link of the
                // joined cluster and connects the two former trees.
                Cluster joinedCluster = Cluster.joined(firstCluster,
                                                              secondCluster);
                joinedCluster.getEntireTopology().addLink(link);
                joinedCluster.getTreeTopology().addLink(link);
                temporaryClustersDatabase.addCluster(joinedCluster);
                treeTopologyChanged = true;
            }
            else
            {
                // Reached when an endpoint has no cluster. The link is logged but added nowhere,
                // and the tree is reported as changed.
                LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG,
                              LogHelper.LogCode.TCA04,
                              "applyClustersTopologyChanges: cluster not found {}<>{}\n{}\n{}",
                              new Object[]{firstSwitch.getDataPathId(),
                                           secondSwitch.getDataPathId(),
                                           temporaryClustersDatabase.toStringHuman(),
                                           topologyChanges.toString()});
                treeTopologyChanged = true;
            }
        }
        synchronized (topologyRepository.getClustersDatabase())
        {
            // The working copy replaces the live contents in one step, under the same monitor used
            // when copying.
            topologyRepository.getClustersDatabase().replace(temporaryClustersDatabase);
        }
        // Update ports
        for (Switch s : topologySwitchesRepository.getSwitches())
        {
            // Ports are refreshed for every switch in the switches repository, not only the
            // switches in this batch.
            topologySwitchesManager.refreshSwitchPorts(s.getDataPathId());
        }
        // The event carries a further ClustersDatabase built from the working copy rather than the
        // working copy itself.
        publisher.publishEvent(new TopologyChangedEvent(topologyChanges,
                                                        new ClustersDatabase(temporaryClustersDatabase),
                                                        treeTopologyChanged));
    }

    /**
     * Gives callers the same lock applyTopologyChanges writes under, so they can hold the read
     * side to keep a batch from being applied meanwhile.
     */
    @Override
    public ReentrantReadWriteLock readWriteLock() {
        return readWriteLock;
    }
}
