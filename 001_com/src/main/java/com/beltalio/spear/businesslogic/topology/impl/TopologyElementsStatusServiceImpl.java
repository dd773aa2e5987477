/*
 * Answers two questions about topology devices: whether a router, nosdnedge, connection point,
 * switch, link, path or tree is active, and whether it is used. Activity is judged from live
 * state: the switch repository's ports and switches, and the link repository's current links. Use
 * is judged by searching the database for trees, paths, triggers, DHCP servers and actions that
 * reference the device. Most "used" checks build on isLinkUsed, which loads and scans every tree
 * and path, and the getXThatUse methods return the referencing objects themselves for the same
 * relations. The only fields are the injected collaborators, which are final, so calls may come in
 * any order.
 */
package com.beltalio.spear.businesslogic.topology.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.Port;
import com.beltalio.spear.businesslogic.nosdnedges.api.NosdnedgesRepository;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologyConnectionPointsService;
import com.beltalio.spear.businesslogic.topology.api.TopologyElementsStatusService;
import com.beltalio.spear.businesslogic.topology.api.TopologySwitchesRepository;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Nosdnedge;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.DhcpServerEntity;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.NosdnedgeEntity;
import com.beltalio.spear.domain.entity.PathEntity;
import com.beltalio.spear.domain.entity.QTrigger;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.domain.entity.Trigger;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *
 * This class is a thin layer around other classes, providing means for the rest of the system to understand the topology,
 * and the devices it consists of.
 *
 * In general, every topology part has two statuses: Active/Inactive and Used/Unused.
 *
 * The Active/Inactive status represents the physical status of the topology device: if it responds to protocol messages, and it's connection points are active.
 *
 * The Used/Unused status represents if the topology device is being used by the database representation of the system.
 *
 * It might be that the system is not in use although it is physically connected and operational. The concept of Used/Unused is given to address this possibility.
 *
 */
@Service
public class TopologyElementsStatusServiceImpl implements TopologyElementsStatusService {

    private final TopologyConnectionPointsService topologyConnectionPointsService;
    /**
     * Held as the concrete links repository; isLinkActive, isPathActive and isTreeActive check
     * link presence through its hasLink.
     */
    private final TopologyLinksRepositoryImpl topologyLinksService;
    private final TopologySwitchesRepository topologySwitchesRepository;
    private final RoutersRepository routersRepository;
    private final NosdnedgesRepository nosdnedgesRepository;
    private final DatabaseService databaseService;

    @Autowired
    public TopologyElementsStatusServiceImpl(
            TopologyConnectionPointsService topologyConnectionPointsService,
            TopologyLinksRepositoryImpl topologyLinksService,
            TopologySwitchesRepository topologySwitchesRepository,
            DatabaseService databaseService,
            RoutersRepository routersRepository,
            NosdnedgesRepository nosdnedgesRepository
    ) {
        this.topologyConnectionPointsService = topologyConnectionPointsService;
        this.topologyLinksService = topologyLinksService;
        this.topologySwitchesRepository = topologySwitchesRepository;
        this.databaseService = databaseService;
        this.routersRepository = routersRepository;
        this.nosdnedgesRepository = nosdnedgesRepository;
    }

    @Override
    public boolean isRouterActive(RouterEntity routerEntity) {
        // Converts the entity to the Router model so that the connection-point rule lives in one
        // overload.
        Router router = Router.create(routerEntity);
        return isRouterActive(router);
    }

    @Override
    public boolean isRouterActive(Router router) {
        // A null router is logged as a warning and reported inactive instead of throwing.
        if (router == null) {
            LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "isRouterActive: router is null");
            return false;
        }
        // A router is active as soon as any one connection point has its port link up; a router
        // with no connection points is inactive.
        for (ConnectionPoint connectionPoint : router.getConnectionPoints()) {
            if (isConnectionPointActive(connectionPoint)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isNosdnedgeActive(NosdnedgeEntity nosdnedgeEntity) {
        Nosdnedge nosdnedge = Nosdnedge.create(nosdnedgeEntity);
        return isNosdnedgeActive(nosdnedge);
    }

    @Override
    public boolean isNosdnedgeActive(Nosdnedge nosdnedge) {
        // Same rule as for routers: one live port is enough, and an empty connection-point list
        // means inactive.
        for (ConnectionPoint connectionPoint : nosdnedge.getConnectionPoints()) {
            if (isConnectionPointActive(connectionPoint)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isConnectionPointActive(ConnectionPoint connectionPoint) {
        if (connectionPoint == null) {
            return false;
        }
        // Looks up the port on the switch named by the point's dpid; a null result or a port whose
        // link is down both count as inactive.
        Port port = topologySwitchesRepository.getSwitchPort(connectionPoint.getDpid(), connectionPoint.getPort());
        return port != null && port.isLinkUp();
    }

    @Override
    public boolean isSwitchActive(DataPathId dpid) {
        // A switch is active exactly when the switch repository currently holds its dpid.
        return topologySwitchesRepository.hasSwitch(dpid);
    }

    @Override
    public boolean isLinkActive(TopologyLink link) {
        return topologyLinksService.hasLink(link);
    }

    @Override
    public boolean isPathActive(PathEntity pathEntity) {
        // Every link must be present in the live topology; the first missing link ends the check,
        // and a path with no links counts as active.
        for (LinkEntity linkEntity : pathEntity.getLinks()) {
            TopologyLink topologyLink = TopologyLink.create(linkEntity);
            if (!topologyLinksService.hasLink(topologyLink)) {
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean isTreeActive(TreeEntity treeEntity) {
        // Same all-links rule as for paths: one missing link makes the tree inactive, and an empty
        // tree counts as active.
        for (LinkEntity linkEntity : treeEntity.getLinks()) {
            TopologyLink topologyLink = TopologyLink.create(linkEntity);
            if (!topologyLinksService.hasLink(topologyLink)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isConnectionPointUsed(ConnectionPoint connectionPoint) {

        // First we check if this connectionPoint is used by a Router device
        if (topologyConnectionPointsService.getRoutersConnectionPoints().contains(connectionPoint)) {
            return true;
        }

        // Nosdnedge connection points reserve a point the same way router points do.
        if (topologyConnectionPointsService.getNosdnedgesConnectionPoints().contains(connectionPoint)) {
            return true;
        }

        // Now we check if it's used by a link
        for (LinkEntity linkEntity : databaseService.findSwitchLinks(connectionPoint)) {
            // A link attached to the point makes it used only if some tree or path contains that
            // link.
            if (isLinkUsed(linkEntity)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isLinkUsed(LinkEntity linkEntity) {

        // Check trees
        List<TreeEntity> allTrees = this.databaseService.getAll(TreeEntity.class);

        // Check paths
        List<PathEntity> allPaths = this.databaseService.getAll(PathEntity.class);

        // Both lists are loaded on every call, and trees are scanned before paths, with the first
        // match returning true. Callers that loop over many links reload both lists once per link.
        for (TreeEntity tree : allTrees) {
            if (tree.getLinks().contains(linkEntity)) {
                return true;
            }
        }

        for (PathEntity path : allPaths) {
            if (path.getLinks().contains(linkEntity)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isSwitchUsed(SwitchEntity switchEntity) {

        // The checks run in a fixed order and the first reference found returns true. All of them
        // sit inside one try, so any exception gives "used" rather than "unused".
        try {


            // Trees are loaded before the connection-point checks, even when those checks already
            // settle the answer.
            List<TreeEntity> allTrees = this.databaseService.getAll(TreeEntity.class);

            // First we check if this switch is used by one of the routers connectionPoints
            for (ConnectionPoint connectionPoint : topologyConnectionPointsService.getRoutersConnectionPoints()) {
                // Only the dpid is compared, so a router on any port of this switch makes the
                // switch used.
                if (connectionPoint.getDpid().equals(switchEntity.getDpid())) {
                    return true;
                }
            }

            // Then we check if this switch is used by one of the Nosdnedge connectionPoints
            for (ConnectionPoint connectionPoint : topologyConnectionPointsService.getNosdnedgesConnectionPoints()) {
                if (connectionPoint.getDpid().equals(switchEntity.getDpid())) {
                    return true;
                }
            }

            // Now we check if it's used by a tree
            for (TreeEntity treeEntity : allTrees) {
                // A tree counts only if it has at least one link and this switch is its main root,
                // or its backup root when one is set. An empty tree rooted here does not make the
                // switch used.
                if ((treeEntity.getLinks().size() > 0) &&
                        (treeEntity.getMainRoot().equals(switchEntity) ||
                                (treeEntity.getBackupRoot() != null && treeEntity.getBackupRoot().equals(switchEntity)))) {
                    return true;
                }
            }

            // Now we check if this switchEntity has a link which is used
            for (LinkEntity linkEntity : databaseService.findSwitchLinks(switchEntity)) {
                if (isLinkUsed(linkEntity)) {
                    return true;
                }
            }

            // Check if it is used in triggers
            DatabaseQueryDetails dqd = new DatabaseQueryDetails();
            // One filter on the "switchEntity" property is reused for the Trigger,
            // DhcpServerEntity and Action queries, so each of those types must expose a property
            // with that name.
            dqd.addFilter("switchEntity", FilterOperator.EQ, switchEntity);
            if (databaseService.any(Trigger.class, dqd)) {
                return true;
            }

            // Check if it is used in dhcps
            if (databaseService.any(DhcpServerEntity.class, dqd)) {
                return true;
            }

            // Check if it is used in actions
            if (databaseService.any(Action.class, dqd)) {
                return true;
            }
        } catch (Exception e) {
            // Any failure in the checks above is logged, and the switch is then reported as
            // used.
            LogHelper.log(SpearConfig.DEBUG_LEVEL_ERRORS, LogHelper.LogCode.TESS01, "Exception in isSwitchUsed: {}", e);
            e.printStackTrace();
            return true;
        }
        return false;
    }

    @Override
    public boolean isRouterUsed(RouterEntity routerEntity) {
        // Only triggers referencing the router are checked
        QTrigger qTrigger = QTrigger.trigger;
        // Asks the database whether any trigger references this router. Connection points and
        // links are not consulted here, unlike in isSwitchUsed.
        return databaseService.getQuery().from(qTrigger).where(qTrigger.routerEntity.eq(routerEntity)).exists();
    }

    @Override
    public boolean isNosdnedgeUsed(NosdnedgeEntity nosdnedgeEntity) {
        // Only triggers referencing the nosdnedge are checked
        QTrigger qTrigger = QTrigger.trigger;
        // Same trigger-only existence query as for routers, keyed on the nosdnedge reference.
        return databaseService.getQuery().from(qTrigger).where(qTrigger.nosdnedgeEntity.eq(nosdnedgeEntity)).exists();
    }

    @Override
    public Set<TreeEntity> getTreesUseThatSwitch(SwitchEntity switchEntity) {
        Set<TreeEntity> result = new HashSet<>();

        List<TreeEntity> allTrees = this.databaseService.getAll(TreeEntity.class);
        // Trees with links whose main or backup root is this switch
        for (TreeEntity tree : allTrees) {
            // Uses the same root rule as isSwitchUsed: non-empty trees whose main or backup root
            // is this switch. Trees that only pass through the switch by their links are not
            // returned.
            if ((tree.getLinks().size() > 0) &&
                    ( tree.getMainRoot().equals(switchEntity) ||
                            (tree.getBackupRoot() != null && tree.getBackupRoot().equals(switchEntity))
                    )
                    ) {
                result.add(tree);
            }
        }

        return result;
    }

    @Override
    public Set<LinkEntity> getLinksThatUseSwitch(SwitchEntity switchEntity) {
        Set<LinkEntity> result = new HashSet<>();

        // Only links of this switch that some tree or path contains are kept; each isLinkUsed call
        // reloads all trees and paths.
        for (LinkEntity link : this.databaseService.findSwitchLinks(switchEntity)) {
            if (this.isLinkUsed(link)) {
                result.add(link);
            }
        }

        return result;
    }

    @Override
    public Set<Router> getRoutersThatUseSwitch(SwitchEntity switchEntity) {
        Set<Router> result = new HashSet<>();

        // Any connection point on this dpid matches. A router with several points on the switch is
        // still added only once, because the result is a set.
        for (Router router : routersRepository.getRouters()) {
            for (ConnectionPoint cp : router.getConnectionPoints()) {
                if (cp.getDpid().equals(switchEntity.getDpid())) {
                    result.add(router);
                }
            }
        }

        return result;
    }

    @Override
    public Set<Nosdnedge> getNosdnedgesThatUseSwitch(SwitchEntity switchEntity) {
        Set<Nosdnedge> result = new HashSet<>();

        // Same dpid match as for routers, applied to every nosdnedge's connection points.
        for (Nosdnedge nosdnedge : nosdnedgesRepository.getNosdnedges()) {
            for (ConnectionPoint cp : nosdnedge.getConnectionPoints()) {
                if (cp.getDpid().equals(switchEntity.getDpid())) {
                    result.add(nosdnedge);
                }
            }
        }

        return result;
    }

    @Override
    public Set<Action> getActionsThatUseSwitch(SwitchEntity switchEntity) {
        Set<Action> result = new HashSet<>();

        List<Action> allActions = this.databaseService.getAll(Action.class);
        // Check if switch used at all
        for (Action action : allActions) {
            // Calling equals on the given switch means an action with a null switch simply does
            // not match.
            if (switchEntity.equals(action.getSwitchEntity())) {
                result.add(action);
            }
        }

        return result;
    }

    @Override
    public Set<Trigger> getTriggersThatUseSwitch(SwitchEntity switchEntity) {
        Set<Trigger> result = new HashSet<>();

        List<Trigger> allTriggers = this.databaseService.getAll(Trigger.class);
        // Check if switch used at all
        for (Trigger trigger : allTriggers) {
            // A trigger with no switch does not match, since equals is called on the argument.
            if (switchEntity.equals(trigger.getSwitchEntity())) {
                result.add(trigger);
            }
        }

        return result;
    }

    @Override
    public Set<DhcpServerEntity> getDhcpServersThatUseSwitch(SwitchEntity switchEntity) {

        Set<DhcpServerEntity> result = new HashSet<>();
        List<DhcpServerEntity> allDhcpServers = databaseService.getAll(DhcpServerEntity.class);
        // Check if switch used at all
        for (DhcpServerEntity dhcpServer : allDhcpServers) {
            // A DHCP server with a null switch is skipped by the same equals order.
            if (switchEntity.equals(dhcpServer.getSwitchEntity())) {
                result.add(dhcpServer);
            }
        }

        return result;
    }

    @Override
    public Set<TreeEntity> getTreesThatUseLink(LinkEntity linkEntity) {
        Set<TreeEntity> result = new HashSet<>();

        // Check trees
        List<TreeEntity> allTrees = this.databaseService.getAll(TreeEntity.class);

        // Same scan as in isLinkUsed, but it collects every matching tree instead of stopping at
        // the first.
        for (TreeEntity tree : allTrees) {
            if (tree.getLinks().contains(linkEntity)) {
                result.add(tree);
            }
        }

        return result;
    }


    @Override
    public Set<PathEntity> getPathsThatUseLink(LinkEntity linkEntity) {
        Set<PathEntity> result = new HashSet<>();

        // Check paths
        List<PathEntity> allPaths = this.databaseService.getAll(PathEntity.class);

        // Collects every path whose link list contains this link, using LinkEntity equality.
        for (PathEntity path : allPaths) {
            if (path.getLinks().contains(linkEntity)) {
                result.add(path);
            }
        }

        return result;
    }

    @Override
    public Router getRoutersThatUseLink(LinkEntity linkEntity) {
        // Returns at most one router, the one the link entity references directly, or null when it
        // has none.
        RouterEntity routerEntity = linkEntity.getRouter();
        if (routerEntity == null) {
            return null;
        }
        return Router.create(routerEntity);
    }

    @Override
    public Nosdnedge getNosdnedgesThatUseLink(LinkEntity linkEntity) {
        // Returns the single nosdnedge the link references, or null when there is none.
        NosdnedgeEntity nosdnedgeEntity = linkEntity.getNosdnedge();
        if (nosdnedgeEntity == null) {
            return null;
        }
        return Nosdnedge.create(nosdnedgeEntity);
    }


    @Override
    public Set<Trigger> getTriggersThatUseRouter(RouterEntity routerEntity) {

        Set<Trigger> result = new HashSet<>();
        List<Trigger> allTriggers = this.databaseService.getAll(Trigger.class);
        // Check if router used at all
        for (Trigger trigger : allTriggers) {
            // Triggers whose router is null never match, because equals is called on the given
            // entity.
            if (routerEntity.equals(trigger.getRouterEntity())) {
                result.add(trigger);
            }
        }

        return result;
    }

    @Override
    public Set<Trigger> getTriggersThatUseNosdnedge(NosdnedgeEntity nosdnedgeEntity) {

        Set<Trigger> result = new HashSet<>();
        List<Trigger> allTriggers = this.databaseService.getAll(Trigger.class);
        // Check if nosdnedge used at all
        for (Trigger trigger : allTriggers) {
            // Triggers with no nosdnedge never match, for the same reason.
            if (nosdnedgeEntity.equals(trigger.getNosdnedgeEntity())) {
                result.add(trigger);
            }
        }

        return result;
    }
}
