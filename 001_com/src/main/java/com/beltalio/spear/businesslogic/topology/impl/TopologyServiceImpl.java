/*
 * Coordinates the topology subsystem: most query methods forward to specialized repositories and
 * status services, while the lifecycle methods rebuild the shared state held in
 * TopologyRepository. resetEntireTopology reads a fresh topology, feeds every switch and link to
 * the changes applier as new elements and starts change tracking. start then clears clusters,
 * root, secondary links and per-switch port state, splits the topology into clusters with one tree
 * each, refreshes ports, starts the device listener and refreshes broadcast flows. start and stop
 * are guarded by the repository's running flag, and restart runs stop, reset and start in that
 * order. Several methods build HTML-tagged text that lists the objects depending on a given
 * element.
 */
package com.beltalio.spear.businesslogic.topology.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.flow.api.FlowService;
import com.beltalio.spear.businesslogic.nosdnedges.api.NosdnedgesRepository;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.businesslogic.topology.api.TopologyCalculator;
import com.beltalio.spear.businesslogic.topology.api.TopologyConnectionPointsService;
import com.beltalio.spear.businesslogic.topology.api.TopologyElementsStatusService;
import com.beltalio.spear.businesslogic.topology.api.TopologyLinksRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologyReader;
import com.beltalio.spear.businesslogic.topology.api.TopologyRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.topology.api.TopologySwitchesManager;
import com.beltalio.spear.businesslogic.topology.api.TopologySwitchesRepository;
import com.beltalio.spear.businesslogic.topology.changes.api.TopologyChangesApplyerService;
import com.beltalio.spear.businesslogic.topology.changes.api.TopologyChangesService;
import com.beltalio.spear.businesslogic.topology.listener.TopologyDeviceListener;
import com.beltalio.spear.businesslogic.topology.model.Cluster;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.LinkInfo;
import com.beltalio.spear.businesslogic.topology.model.Nosdnedge;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.businesslogic.topology.model.TopologyChanges;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.annotation.AfterSpearStart;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.DhcpServerEntity;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.NosdnedgeEntity;
import com.beltalio.spear.domain.entity.PathEntity;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.domain.entity.Trigger;
import com.beltalio.spear.domain.event.TopologyActionsEvent;
import com.beltalio.spear.domain.event.enums.TopologyActionEventType;
import com.beltalio.spear.manager.api.NetworkManager;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * The topology service takes care about the entire topology. In this service, or accurately in its helper classes,
 * topology is read, calculated and updated for all elements.
 */
@Service
public class TopologyServiceImpl implements TopologyService {
    @Autowired
    private NetworkManager networkManager;
    @Autowired
    private TopologyChangesService topologyChangesService;
    @Autowired
    private TopologyChangesApplyerService topologyChangesApplyerService;
    @Autowired
    private TopologySwitchesManager topologySwitchesManager;
    @Autowired
    private TopologyElementsStatusService topologyElementsStatusService;
    @Autowired
    private TopologyRepository topologyRepository;
    @Autowired
    private TopologyReader topologyReader;
    @Autowired
    private TopologyLinksRepository topologyLinksRepository;
    @Autowired
    private TopologyConnectionPointsService topologyConnectionPointsService;
    @Autowired
    private TopologySwitchesRepository topologySwitchesRepository;
    @Autowired
    private TopologyCalculator topologyCalculator;
    @Autowired
    private DatabaseService databaseService;
    @Autowired
    private TopologyDeviceListener topologyDeviceListener;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private ApplicationEventPublisher publisher;
    @Autowired
    private RoutersRepository routersRepository;
    @Autowired
    private NosdnedgesRepository nosdnedgesRepository;
    @Autowired
    private FlowService flowService;

    /**
     * Runs a topology reset through the AfterSpearStart hook; it only loads the topology and does
     * not call start, so clusters and the device listener are not set up here.
     */
    @AfterSpearStart
    @Order(0)
    public void afterSpearStart() {
        resetEntireTopology();
    }

    /**
     * Replaces the repository's topology with a fresh read and registers everything in it as new;
     * it leaves the running flag, clusters and device listener untouched, since start handles
     * those.
     */
    @Override
    public void resetEntireTopology() {
        try {
            LogHelper.log(LogHelper.LogCode.TS01, "INITIALIZE TOPOLOGY SERVICE", new Object[0]);
            publisher.publishEvent(new TopologyActionsEvent(TopologyActionEventType.RESET_START));
            topologyRepository.setEntireTopology(topologyReader.readTopology());
            // Every switch and link of the freshly read topology is recorded as a new element, so
            // the applier sees the whole network as an addition rather than as a difference from
            // earlier entities.
            TopologyChanges changes = new TopologyChanges();
            topologyRepository.getEntireTopology().getSwitches().forEach(changes::addNewSwitch);
            topologyRepository.getEntireTopology().getLinks().forEach(changes::addNewLink);
            topologyChangesApplyerService.updateTopologyElementsEntities(changes, true);
            // Change tracking begins only after the entities were updated, and it receives the
            // same Topology instance the repository now holds.
            topologyChangesService.start(topologyRepository.getEntireTopology());
            publisher.publishEvent(new TopologyActionsEvent(TopologyActionEventType.RESET_END));
        } catch (Exception ex) {
            // Any exception from reading through starting the changes service ends here instead of
            // propagating, so RESET_END is published only when every step succeeded; the network
            // manager restart is triggered in its place.
            LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, LogHelper.LogCode.TSX02, "Uncaught exception thrown during processing network changes, network manager will be restarted {}", new Object[]{ex});
            networkManager.restartWithEntireTopology();
        }
    }

    @Override
    public void resetTopologyChangesCounter() {
        topologyRepository.resetChangesCounter();
    }

    @Override
    public long getTopologyChangesCounter() {
        return topologyRepository.getChangesCounter();
    }

    @Override
    public Set<TopologyLink> getAllLinks() {
        return topologyLinksRepository.getAllLinks();
    }

    @Override
    public Set<TopologyLink> getAllTreeLinks() {
        return topologyLinksRepository.getAllTreeLinks();
    }

    @Override
    public Set<TopologyLink> getAllSecondaryLinks() {
        return topologyLinksRepository.getAllSecondaryLinks();
    }

    @Override
    public LinkInfo getLinkInfo(LinkEntity topologyLink) {
        return topologyLinksRepository.getLinkInfo(topologyLink);
    }

    @Override
    public Set<Switch> getSwitches() {
        return topologySwitchesRepository.getSwitches();
    }

    @Override
    public List<Port> getSwitchPorts(DataPathId dpid) {
        return topologySwitchesRepository.getSwitchPorts(dpid);
    }

    @Override
    public Switch getSwitch(DataPathId dpid) {
        return topologySwitchesRepository.getSwitch(dpid);
    }

    @Override
    public void refreshSwitchPorts(DataPathId dpid) {
        topologySwitchesManager.refreshSwitchPorts(dpid);
    }

    @Override
    public boolean isSwitchActive(DataPathId dpid) {
        return topologyElementsStatusService.isSwitchActive(dpid);
    }

    @Override
    public boolean isLinkActive(TopologyLink link) {
        return topologyElementsStatusService.isLinkActive(link);
    }

    @Override
    public boolean isConnectionPointActive(ConnectionPoint connectionPoint) {
        return topologyElementsStatusService.isConnectionPointActive(connectionPoint);
    }

    @Override
    public boolean isRouterActive(RouterEntity routerEntity) {
        return topologyElementsStatusService.isRouterActive(routerEntity);
    }

    @Override
    public boolean isRouterActive(Router router) {
        return topologyElementsStatusService.isRouterActive(router);
    }

    @Override
    public boolean isNosdnedgeActive(NosdnedgeEntity nosdnedgeEntity) {
        return topologyElementsStatusService.isNosdnedgeActive(nosdnedgeEntity);
    }

    @Override
    public boolean isNosdnedgeActive(Nosdnedge nosdnedge) {
        return topologyElementsStatusService.isNosdnedgeActive(nosdnedge);
    }

    @Override
    public boolean isPathActive(PathEntity pathEntity) {
        return topologyElementsStatusService.isPathActive(pathEntity);
    }

    @Override
    public boolean isTreeActive(TreeEntity treeEntity) {
        return topologyElementsStatusService.isTreeActive(treeEntity);
    }

    @Override
    public Set<ConnectionPoint> getRoutersConnectionPoints() {
        return topologyConnectionPointsService.getRoutersConnectionPoints();
    }

    @Override
    public Set<ConnectionPoint> getRoutersActiveConnectionPoints() {
        return topologyConnectionPointsService.getRoutersActiveConnectionPoints();
    }

    @Override
    public Set<ConnectionPoint> getRoutersSecondaryConnectionPoints() {
        return topologyConnectionPointsService.getRoutersSecondaryConnectionPoints();
    }

    @Override
    public Set<ConnectionPoint> getNosdnedgesConnectionPoints() {
        return topologyConnectionPointsService.getNosdnedgesConnectionPoints();
    }

    @Override
    public Set<ConnectionPoint> getNosdnedgesActiveConnectionPoints() {
        return topologyConnectionPointsService.getNosdnedgesActiveConnectionPoints();
    }

    @Override
    public Set<ConnectionPoint> getNosdnedgesSecondaryConnectionPoints() {
        return topologyConnectionPointsService.getNosdnedgesSecondaryConnectionPoints();
    }

    @Override
    public Set<ConnectionPoint> getAllConnectionPoints() {
        // A HashSet merges duplicates as ConnectionPoint equality decides, so a router's point
        // that is also a link endpoint appears once. Unlike the other point queries, this one is
        // assembled here from router points, NoSDN edge points and both ends of every link.
        final Set<ConnectionPoint> result = new HashSet<>();
        getRoutersConnectionPoints().forEach(cp -> result.add(cp));
        getNosdnedgesConnectionPoints().forEach(cp -> result.add(cp));
        getAllLinks().forEach(topologyLink -> {
            result.add(topologyLink.getFirstConnectionPoint());
            result.add(topologyLink.getSecondConnectionPoint());
        });
        return result;
    }

    @Override
    public boolean hasConnectionPoint(ConnectionPoint connectionPoint) {
        return topologyConnectionPointsService.hasConnectionPoint(connectionPoint);
    }

    @Override
    public boolean hasLink(TopologyLink topologyLink) {
        return topologyLinksRepository.hasLink(topologyLink);
    }

    @Override
    public boolean hasSwitch(DataPathId dpid) {
        return topologySwitchesRepository.hasSwitch(dpid);
    }

    @Override
    public boolean hasSwitchWithMacAddress(MacAddress macAddress) {
        return topologySwitchesRepository.hasSwitchWithMacAddress(macAddress);
    }

    @Override
    public boolean isConsistentTree(Topology topology) {
        // Computes a tree rooted at whichever switch the set's iterator yields first and compares
        // it with the given topology; the topology counts as consistent only if it equals that
        // tree. An empty switch set makes next() throw NoSuchElementException.
        return topologyCalculator.calculateTree(topology, topology.getSwitches().iterator().next()).equals(topology);
    }

    @Override
    public boolean isConnectionPointUsed(ConnectionPoint connectionPoint) {
        return topologyElementsStatusService.isConnectionPointUsed(connectionPoint);
    }

    @Override
    public String getObjectsThatUseConnectionPoint(ConnectionPoint connectionPoint) {
        return "TODO";
    }

    /**
     * Describes the device on the far side of a connection point. Each link containing the point
     * contributes its opposite end: for a point that is a link's first end, with the second end at
     * switch D port 3, the result is "Switch: D:[3]". Entries from several links are concatenated
     * without a separator.
     */
    @Override
    public String getSecondDeviceConnectedToConnectionPointAsString(ConnectionPoint connectionPoint) {
        StringBuilder stringBuilder = new StringBuilder();
        Set<TopologyLink> topologyLinks = topologyLinksRepository.getLinksContainConnectionPoint(connectionPoint);
        for(TopologyLink topologyLink: topologyLinks) {
            if (connectionPoint.equals(topologyLink.getFirstConnectionPoint())) {
                stringBuilder.append("Switch: " + topologyLink.getSecondConnectionPoint().getDpid() + ":[" +
                        topologyLink.getSecondConnectionPoint().getPort().toLong() + "]");
            } else {
                stringBuilder.append("Switch: " + topologyLink.getFirstConnectionPoint().getDpid() + ":[" +
                        topologyLink.getFirstConnectionPoint().getPort().toLong() + "]");
            }
        }
        // A router is looked up only when no link matched, and a NoSDN edge only when no router
        // was found either; with no match at all the result is an empty string.
        if (stringBuilder.length()==0) {
            Router router = getRouterUsesConnectionPoint(connectionPoint);
            if (router!=null) {
                stringBuilder.append("Router: " + router.getName());
            }
        }
        if (stringBuilder.length()==0) {
            Nosdnedge nosdnedge = getNosdnedgeUsesConnectionPoint(connectionPoint);
            if (nosdnedge!=null) {
                stringBuilder.append("NoSDN Edge: " + nosdnedge.getName());
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public Router getRouterUsesConnectionPoint(ConnectionPoint connectionPoint) {
        return routersRepository.getRouterByConnectionPoint(connectionPoint);
    }

    @Override
    public Nosdnedge getNosdnedgeUsesConnectionPoint(ConnectionPoint connectionPoint) {
        return nosdnedgesRepository.getNosdnedgeByConnectionPoint(connectionPoint);
    }

    @Override
    public boolean isLinkUsed(LinkEntity linkEntity) {
        return topologyElementsStatusService.isLinkUsed(linkEntity);
    }

    /**
     * Trees and paths using the link each get a line that starts with a newline and a bold HTML
     * label. A NoSDN edge and a router are alternatives: the router is looked up only when no
     * NoSDN edge was returned, so at most one of them appears.
     */
    @Override
    public String getObjectsThatUseLink(LinkEntity linkEntity) {
        StringBuilder stringBuilder = new StringBuilder();
        for(TreeEntity tree: topologyElementsStatusService.getTreesThatUseLink(linkEntity)) {
            stringBuilder.append("\n<b>Tree</b>: " + tree.getName());
        }
        for(PathEntity path: topologyElementsStatusService.getPathsThatUseLink(linkEntity)) {
            stringBuilder.append("\n<b>Path</b>: " + path.getName());
        }
        Nosdnedge nosdnedge = topologyElementsStatusService.getNosdnedgesThatUseLink(linkEntity);
        if (nosdnedge!=null) {
            stringBuilder.append("\n<b>NoSDN edge</b>: " + nosdnedge.getName());
        } else {
            Router router = topologyElementsStatusService.getRoutersThatUseLink(linkEntity);
            if (router!=null) {
                stringBuilder.append("\n<b>Router</b>: " + router.getName());
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public boolean isSwitchUsed(SwitchEntity switchEntity) {
        // A null entity counts as unused without calling the status service.
        if (switchEntity==null) return false;
        return topologyElementsStatusService.isSwitchUsed(switchEntity);
    }

    /**
     * Sections come in a fixed order: NoSDN edges, routers, trees, DHCP servers (shown by IP
     * rather than by name), triggers, actions, then links. The result is an empty string when
     * nothing uses the switch.
     */
    @Override
    public String getObjectsThatUseSwitch(SwitchEntity switchEntity) {
        StringBuilder stringBuilder = new StringBuilder();
        for(Nosdnedge nosdnedge: topologyElementsStatusService.getNosdnedgesThatUseSwitch(switchEntity)) {
            stringBuilder.append("\n<b>NoSDN edge</b>: " + nosdnedge.getName());
        }
        for(Router router: topologyElementsStatusService.getRoutersThatUseSwitch(switchEntity)) {
            stringBuilder.append("\n<b>Router</b>: " + router.getName());
        }
        for(TreeEntity tree: topologyElementsStatusService.getTreesUseThatSwitch(switchEntity)) {
            stringBuilder.append("\n<b>Tree</b>: " + tree.getName());
        }
        for(DhcpServerEntity dhcp: topologyElementsStatusService.getDhcpServersThatUseSwitch(switchEntity)) {
            stringBuilder.append("\n<b>Dhcp Server</b>: " + dhcp.getIp());
        }
        for(Trigger trigger: topologyElementsStatusService.getTriggersThatUseSwitch(switchEntity)) {
            stringBuilder.append("\n<b>Trigger</b>: " + trigger.getName());
        }
        for(Action action: topologyElementsStatusService.getActionsThatUseSwitch(switchEntity)) {
            stringBuilder.append("\n<b>Action</b>: " + action.getName());
        }
        for(LinkEntity link: topologyElementsStatusService.getLinksThatUseSwitch(switchEntity)) {
            // An unnamed link shows an empty name followed by both device names with their ports,
            // for example " [sw1:<b>(2)</b>] - [sw2:<b>(5)</b>]".
            stringBuilder.append("\n<b>Link</b>: " + (link.getName()==null? "" : link.getName()) +
                    " [" + link.getFirstDeviceEntity().getName() + ":<b>(" + link.getFirstPort() + ")</b>] - [" +
                    link.getSecondDeviceEntity().getName() + ":<b>(" + link.getSecondPort() + ")</b>]");
        }
        return stringBuilder.toString();
    }

    @Override
    public boolean isRouterUsed(RouterEntity routerEntity) {
        return topologyElementsStatusService.isRouterUsed(routerEntity);
    }

    /**
     * Only triggers are listed as users of a router here, even though other lookups exist for
     * switches and links.
     */
    @Override
    public String getObjectsThatUseRouter(RouterEntity routerEntity) {
        StringBuilder stringBuilder = new StringBuilder();
        for(Trigger trigger: topologyElementsStatusService.getTriggersThatUseRouter(routerEntity)) {
            stringBuilder.append("\n<b>Trigger</b>: " + trigger.getName());
        }
        return stringBuilder.toString();
    }

    @Override
    public boolean isNosdnedgeUsed(NosdnedgeEntity nosdnedgeEntity) {
        return topologyElementsStatusService.isNosdnedgeUsed(nosdnedgeEntity);
    }

    /**
     * As with routers, only triggers are listed as users of a NoSDN edge.
     */
    @Override
    public String getObjectsThatUseNosdnedge(NosdnedgeEntity nosdnedgeEntity) {
        StringBuilder stringBuilder = new StringBuilder();
        for(Trigger trigger: topologyElementsStatusService.getTriggersThatUseNosdnedge(nosdnedgeEntity)) {
            stringBuilder.append("\n<b>Trigger</b>: " + trigger.getName());
        }
        return stringBuilder.toString();
    }

    @Override
    public Topology getSuggestedTree(Switch s) {
        // Calculates a tree over the whole stored topology rooted at the given switch; this method
        // only returns it and does not add it to the clusters database.
        return topologyCalculator.calculateTree(topologyRepository.getEntireTopology(),s);
    }

    /**
     * Does nothing while the repository's running flag is set, so repeated calls don't rebuild
     * clusters; the flag is raised only at the end, after the device listener has started.
     */
    @Override
    public void start() {
        if (!topologyRepository.isTopologyServiceRunning()) {
            TreeEntity treeEntity = settingsService.getNetworkSettings().getMainTree();
            topologyRepository.getClustersDatabase().clear();
            // The root is cleared first so that, when the network settings have no main tree, no
            // root from an earlier run remains and every cluster gets a freshly calculated tree.
            topologyRepository.setRoot(null);
            if (treeEntity != null) {
                // The root is a new Switch built from the main tree's root dpid, not the instance
                // held in the topology.
                topologyRepository.setRoot(new Switch(treeEntity.getMainRoot().getDpid()));
            }
            topologyRepository.getSecondaryLinks().clear();
            // Forwarding ports, disabled ports and error counters of each switch are reset before
            // clusters are recalculated, so state from a previous run doesn't carry over;
            // refreshSwitchPorts is called for every switch further down.
            for (Switch s : getSwitches()) {
                s.getForwardingPorts().clear();
                s.getDisabledPorts().clear();
                s.resetErrorsCounter();
            }
            Set<Topology> entireClusters = topologyCalculator.calculateTopologyClusters(topologyRepository.getEntireTopology());
            LogHelper.log(LogHelper.LogCode.TS03, "TopologyService: START (entireClusters)", new Object[0]);
            for (Topology entireCluster : entireClusters) {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.TS04, "Cluster: {}", new Object[]{entireCluster.toStringHuman()});
                // Only the cluster that contains the configured root uses the stored main tree.
                // When that tree's switch set differs from the cluster's, for example because a
                // switch joined or left, a new tree is derived from the stored one over the actual
                // cluster. Every other cluster gets a freshly calculated tree.
                if ((topologyRepository.getRoot() != null) && (entireCluster.hasSwitch(topologyRepository.getRoot()))) {
                    Topology treeTopology = Topology.create(treeEntity);
                    if (!treeTopology.getSwitches().equals(entireCluster.getSwitches())) {
                        treeTopology = topologyCalculator.calculateTreeBasedOnOtherTree(entireCluster, treeTopology);
                    }
                    topologyRepository.getClustersDatabase().addCluster(new Cluster(entireCluster, treeTopology));
                } else {
                    topologyRepository.getClustersDatabase().addCluster(new Cluster(entireCluster, topologyCalculator.calculateTree(entireCluster)));
                }
            }
            // Secondary links are registered again only after all clusters exist; the repository's
            // own secondary set was emptied earlier in this method.
            for (TopologyLink link : getAllSecondaryLinks()) {
                topologyLinksRepository.addSecondaryLink(link);
            }
            for (Switch s : getSwitches()) {
                refreshSwitchPorts(s.getDataPathId());
            }
            // The device listener starts only after clusters and ports are in place, and the
            // running flag is set before broadcast flows are refreshed with a null argument.
            topologyDeviceListener.start();
            topologyRepository.setTopologyServiceRunning(true);
            flowService.refreshBroadcastFlows(null);
        }
    }

    @Override
    public TopologyRepository getTopologyRepository() {
        return topologyRepository;
    }

    /**
     * Clears the clusters and stops the device listener; the root, secondary links and topology
     * are left as they are until the next start resets them.
     */
    @Override
    public void stop() {
        if (topologyRepository.isTopologyServiceRunning()) {
            topologyRepository.getClustersDatabase().clear();
            topologyDeviceListener.stop();
            topologyRepository.setTopologyServiceRunning(false);
        }
    }

    @Override
    public void restart() {
        // stop lowers the running flag first, which lets start below run its guarded body again;
        // between the two calls the topology is re-read, so clusters are rebuilt from current
        // data.
        stop();
        resetEntireTopology();
        start();
        LogHelper.log(LogHelper.LogCode.TS05, "TopologyService: restart", new Object[0]);
    }

    @Override
    public boolean isRunning() {
        return topologyRepository.isTopologyServiceRunning();
    }


}
