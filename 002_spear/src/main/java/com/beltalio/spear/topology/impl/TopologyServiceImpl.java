/*
 * Keeps the controller's switch network in two forms: one entire topology, and a set of clusters
 * that each pair a connected part of the network with a spanning tree over it. Switch ports are
 * then marked as forwarding or disabled from those trees. afterInitialization reads switches and
 * links from the controller and stores any new ones in the database. start then builds clusters
 * and trees, and from then on applyTopologyChanges updates both the entire topology and the
 * clusters; before start, or after stop, it updates only the entire topology. Router, host, port,
 * link and tree changes are reported as events to the registered listeners.
 */
package com.beltalio.spear.topology.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.device.DeviceService;
import com.hp.sdn.link.LinkService;
import com.hp.sdn.model.Link;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Pair;
import com.hp.util.tuple.Triplet;
import com.beltalio.spear.app.api.Logger;
import com.beltalio.spear.app.api.SettingsService;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.manager.annotation.AfterInitialization;
import com.beltalio.spear.model.Action;
import com.beltalio.spear.model.LinkEntity;
import com.beltalio.spear.model.PathEntity;
import com.beltalio.spear.model.RouterEntity;
import com.beltalio.spear.model.SwitchEntity;
import com.beltalio.spear.model.TreeEntity;
import com.beltalio.spear.model.Trigger;
import com.beltalio.spear.model.enums.ActionType;
import com.beltalio.spear.topology.api.TopologyListener;
import com.beltalio.spear.topology.api.TopologyService;
import com.beltalio.spear.topology.listener.TopologyControllerTopologyListener;
import com.beltalio.spear.topology.listener.TopologyDeviceListener;
import com.beltalio.spear.topology.listener.TopologyPacketListener;
import com.beltalio.spear.topology.model.Cluster;
import com.beltalio.spear.topology.model.ClustersDatabase;
import com.beltalio.spear.topology.model.ConnectionPoint;
import com.beltalio.spear.topology.model.Host;
import com.beltalio.spear.topology.model.HostTopologyEvent;
import com.beltalio.spear.topology.model.HostTopologyEventType;
import com.beltalio.spear.topology.model.LinkTopologyEvent;
import com.beltalio.spear.topology.model.LinkTopologyEventType;
import com.beltalio.spear.topology.model.PortsChangedTopologyEvent;
import com.beltalio.spear.topology.model.PortsType;
import com.beltalio.spear.topology.model.Router;
import com.beltalio.spear.topology.model.RouterTopologyEvent;
import com.beltalio.spear.topology.model.RouterTopologyEventType;
import com.beltalio.spear.topology.model.Switch;
import com.beltalio.spear.topology.model.Topology;
import com.beltalio.spear.topology.model.TopologyChanges;
import com.beltalio.spear.topology.model.TopologyEvent;
import com.beltalio.spear.topology.model.TopologyEventType;
import com.beltalio.spear.topology.model.TopologyLink;
import com.beltalio.spear.utils.SetUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link TopologyService}.
 */
@Service
public class TopologyServiceImpl implements TopologyService {

    @Autowired
    private ControllerService controllerService;
    @Autowired
    private DeviceService deviceService;
    @Autowired
    private LinkService linkService;
    @Autowired
    private Logger logger;
    @Autowired
    private DatabaseService databaseService;

    @Autowired
    private TopologyControllerTopologyListener topologyControllerTopologyListener;
    @Autowired
    private TopologyPacketListener topologyPacketListener;
    @Autowired
    private TopologyDeviceListener topologyDeviceListener;
    @Autowired
    private SettingsService settingsService;

    /**
     * Null until afterInitialization runs; almost every query method dereferences it, so it must
     * be filled before they are used.
     */
    private Topology entireTopology;
    /**
     * Final so it can act as the lock in applyTopologyChanges. Its contents are emptied by start
     * and stop and swapped wholesale by replace at the end of applyClustersTopologyChanges.
     */
    private final ClustersDatabase clustersDatabase = new ClustersDatabase();
    private Set<TopologyListener> listeners = new HashSet<>();
    /**
     * Links inside a cluster that are not part of its tree. This set only drives ADDED_SECONDARY
     * and REMOVED_SECONDARY events; getAllSecondaryLinks recomputes its answer from the topology
     * instead of reading this set.
     */
    private Set<TopologyLink> secondaryLinks = new HashSet<>();
    /**
     * A HashSet, so addRouter and modifyRouter depend on Router equality to reject a router that
     * is already known.
     */
    private Set<Router> routers = new HashSet<>();

    /**
     * Main root switch of the stored main tree, set by start; null when no main tree is
     * configured, in which case getRootCluster looks up a null switch.
     */
    private Switch root;
    /**
     * Set only at the end of start and cleared by stop; decides whether applyTopologyChanges also
     * rebuilds clusters.
     */
    private boolean running = false;

    @AfterInitialization
    public void afterInitialization() {
        // Routers are loaded before readTopology because readTopology drops every controller link
        // that touches a router connection point.
        for (RouterEntity routerEntity : databaseService.getAll(RouterEntity.class)) {
            routers.add(Router.create(routerEntity));
        }

        this.entireTopology = readTopology();

        // Every switch and link just read is treated as new, so updateTopologyElementsEntities
        // saves each one the database does not hold yet.
        TopologyChanges changes = new TopologyChanges();
        for (Switch s : entireTopology.getSwitches()) {
            changes.addNewSwitch(s);
        }
        for (TopologyLink link : entireTopology.getLinks()) {
            changes.addNewLink(link);
        }
        updateTopologyElementsEntities(changes);

        for (RouterEntity routerEntity : databaseService.getAll(RouterEntity.class)) {
            routers.add(Router.create(routerEntity));
        }
    }

    /**
     * Gets topology entered in network
     *
     * @return topology entered in network
     */
    @Override
    public Topology getEntireTopology() {
        return entireTopology;
    }

    /**
     * Returns tree links of all clusters
     *
     * @return tree links of all clusters
     */
    @Override
    public Set<TopologyLink> getAllTreeLinks() {
        // Union of the tree links of every cluster; empty before start and after stop, because the
        // clusters are cleared then.
        Set<TopologyLink> result = new HashSet<>();
        for (Cluster c : clustersDatabase.getClusters()) {
            result.addAll(c.getTreeTopology().getLinks());
        }
        return result;
    }

    @Override
    public Set<TopologyLink> getAllSecondaryLinks() {
        // Copies the links first so removeAll does not shrink the entire topology. For example,
        // links {A,B,C} with tree links {A,B} give {C}. Before start there are no tree links, so
        // every link counts as secondary.
        Set<TopologyLink> result = new HashSet<>();
        for (TopologyLink link : entireTopology.getLinks()) {
            result.add(link);
        }
        result.removeAll(getAllTreeLinks());
        return result;
    }

    /**
     * Returns all links of all switches
     *
     * @return all links of the entire topology
     */
    @Override
    public Set<TopologyLink> getLinks() {
        return entireTopology.getLinks();
    }

    @Override
    public Set<TopologyLink> getLinks(DataPathId dpid) {
        return entireTopology.getLinks(dpid);
    }

    /**
     * Returns all links of specific switch
     *
     * @param s switch
     * @return all links of specific switch in the entire topology
     */
    @Override
    public Set<TopologyLink> getLinks(Switch s) {
        return getLinks(s.getDataPathId());
    }

    @Override
    public Set<Switch> getSwitches() {
        return entireTopology.getSwitches();
    }

    @Override
    public List<Port> getSwitchPorts(DataPathId dpid) {
        // Returns an empty list for a switch that is not in the entire topology. It leaves out the
        // OpenFlow LOCAL port, which is the switch's own internal port.
        List<Port> ports = new ArrayList<>();
        if (isSwitchActive(dpid)) {
            for (Port port : controllerService.getDataPathInfo(dpid).ports()) {
                if (!port.getPortNumber().equals(Port.LOCAL)) {
                    ports.add(port);
                }
            }
        }
        return ports;
    }

    @Override
    public Port getSwitchPort(DataPathId dpid, BigPortNumber portNumber) {
        // Unlike getSwitchPorts this can return the LOCAL port. It returns null when the switch is
        // inactive or no port has that number.
        if (isSwitchActive(dpid)) {
            for (Port port : controllerService.getDataPathInfo(dpid).ports()) {
                if (port.getPortNumber().equals(portNumber)) {
                    return port;
                }
            }
        }
        return null;
    }

    @Override
    public Switch getSwitch(DataPathId dpid) {
        // Linear scan matching by data path id; returns null when no switch matches.
        for (Switch s : getSwitches()) {
            if (s.getDataPathId().equals(dpid)) {
                return s;
            }
        }
        return null;
    }

    @Override
    public void setSwitchForwardingPorts(DataPathId dpid, Set<BigPortNumber> ports) {
        // The old set is captured before it is replaced so the event carries both the old and new
        // sets. An inactive switch changes nothing and sends no event.
        if (isSwitchActive(dpid)) {
            Switch s = getSwitch(dpid);
            Set<BigPortNumber> oldPorts = s.getForwardingPorts();
            getSwitch(dpid).setForwardingPorts(ports);

            notifyListeners(new PortsChangedTopologyEvent(PortsType.FORWARDING, dpid, oldPorts, ports));
        }
    }

    @Override
    public void setSwitchDisabledPorts(DataPathId dpid, Set<BigPortNumber> ports) {
        // Same flow as setSwitchForwardingPorts, but for the disabled set and a DISABLED event.
        if (isSwitchActive(dpid)) {
            Switch s = getSwitch(dpid);
            Set<BigPortNumber> oldPorts = s.getDisabledPorts();
            getSwitch(dpid).setDisabledPorts(ports);

            notifyListeners(new PortsChangedTopologyEvent(PortsType.DISABLED, dpid, oldPorts, ports));
        }
    }

    @Override
    public Set<BigPortNumber> getSwitchForwardingPorts(DataPathId dpid) {
        // Returns null rather than an empty set for a switch that is not in the entire topology.
        if (isSwitchActive(dpid)) {
            return getSwitch(dpid).getForwardingPorts();
        } else {
            return null;
        }
    }

    @Override
    public void refreshSwitchPorts(DataPathId dpid) {
        // Tree and router point sets are computed once per call. Worked example: an up port that
        // is a tree link end forwards; an up port with no inter-switch link, such as a host port,
        // forwards; an up port on a non-tree link is disabled; a router's non-main point is
        // disabled even when it is on the tree. Down ports go into neither set, so both port sets
        // are fully replaced.
        Set<ConnectionPoint> treeConnectionsPoints = getTreeConnectionPoints();
        Set<ConnectionPoint> routersSecondaryConnectionPoints = getRoutersSecondaryConnectionPoints();
        Set<BigPortNumber> forwardingPorts = new HashSet<>();
        Set<BigPortNumber> disabledPorts = new HashSet<>();
        for (Port port : getSwitchPorts(dpid)) {
            if (port.isLinkUp()) {
                ConnectionPoint cp = new ConnectionPoint(dpid, port.getPortNumber());
                // forward on tree ports and on ports without inter-switch links, except secondary router ports
                if (!routersSecondaryConnectionPoints.contains(cp) && (treeConnectionsPoints.contains(cp) || !hasConnectionPoint(cp))) {
                    forwardingPorts.add(port.getPortNumber());
                } else {
                    disabledPorts.add(port.getPortNumber());
                }
            }
        }

        setSwitchForwardingPorts(dpid, forwardingPorts);
        setSwitchDisabledPorts(dpid, disabledPorts);
    }

    @Override
    public boolean isSwitchActive(DataPathId dpid) {
        // Relies on a Switch built from the dpid alone being equal to the stored switch.
        return entireTopology.hasSwitch(new Switch(dpid));
    }

    @Override
    public boolean isLinkActive(TopologyLink link) {
        return entireTopology.hasLink(link);
    }

    @Override
    public boolean isPortActive(DataPathId dpid, BigPortNumber portNumber) {
        // False when the switch is inactive, the port number is unknown or the link is down.
        Port port = getSwitchPort(dpid, portNumber);
        return port != null && port.isLinkUp();
    }

    @Override
    public boolean isConnectionPointActive(ConnectionPoint connectionPoint) {
        return isPortActive(connectionPoint.getDpid(), connectionPoint.getPort());
    }

    @Override
    public boolean isRouterActive(RouterEntity routerEntity) {
        // A router is active as soon as any one of its connection points has an up port; a router
        // with no connection points is inactive.
        Router router = Router.create(routerEntity);
        for (ConnectionPoint connectionPoint : router.getConnectionPoints()) {
            if (isConnectionPointActive(connectionPoint)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isPathActive(PathEntity pathEntity) {
        // Active only when every link of the stored path is in the entire topology; a path with no
        // links counts as active.
        for (LinkEntity linkEntity : pathEntity.getLinks()) {
            TopologyLink topologyLink = TopologyLink.create(linkEntity);
            if (!entireTopology.hasLink(topologyLink)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isTreeActive(TreeEntity treeEntity) {
        // Same rule as isPathActive: a tree is active only if all of its links exist, and an empty
        // tree counts as active.
        for (LinkEntity linkEntity : treeEntity.getLinks()) {
            TopologyLink topologyLink = TopologyLink.create(linkEntity);
            if (!entireTopology.hasLink(topologyLink)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Triplet<Switch, BigPortNumber, Host> getHostByMac(MacAddress macAddress) {
        // Returns the first match in switch iteration order as switch, port and host; null when no
        // switch reports that MAC.
        for (Switch s : getSwitches()) {
            for (Pair<BigPortNumber, Host> host : s.getDirectlyConnectedHosts()) {
                if (host.getSecond().getMacAddress().equals(macAddress)) {
                    return Triplet.valueOf(s, host.getFirst(), host.getSecond());
                }
            }
        }

        return null;
    }

    @Override
    public void addHost(DataPathId dpid, BigPortNumber port, Host host) {
        // The timestamp is set even when the switch is unknown or the host is not added. The ADDED
        // event fires only when addDirectlyConnectedHost reports a change.
        host.setLastResponse(new Date());
        if (getSwitch(dpid) != null && getSwitch(dpid).addDirectlyConnectedHost(port, host)) {
            notifyListeners(new HostTopologyEvent(dpid, port, host, HostTopologyEventType.ADDED));
        }
    }

    @Override
    public void updateHostIp(MacAddress mac, IpAddress ip) {
        // The ip argument must not be null, since ip.equals is called on it. A MODIFIED event
        // fires only when the address really differs.
        Triplet<Switch, BigPortNumber, Host> hostByMac = getHostByMac(mac);
        if (hostByMac != null) {
            Host host = hostByMac.getThird();
            if (!ip.equals(host.getIpAddress())) {
                host.setIpAddress(ip);
                notifyListeners(new HostTopologyEvent(hostByMac.getFirst().getDataPathId(), hostByMac.getSecond(), host, HostTopologyEventType.MODIFIED));
            }
        }
    }

    @Override
    public void removeHost(Host host) {
        // The break leaves only the inner loop, so at most one entry per switch is removed, while
        // the remaining switches are still searched.
        for (Switch s : getSwitches()) {
            for (Pair<BigPortNumber, Host> h : s.getDirectlyConnectedHosts()) {
                if (h.getSecond().equals(host)) {
                    s.removeDirectlyConnectedHost(h.getFirst(), h.getSecond());
                    notifyListeners(new HostTopologyEvent(s.getDataPathId(), h.getFirst(), host, HostTopologyEventType.REMOVED));
                    break;
                }
            }
        }
    }

    @Override
    public void addRouter(Router router) {
        // Does nothing for a router already known. A host using the router's MAC is dropped
        // because that MAC now belongs to the router. Ports of each attached switch are refreshed,
        // and stored links at the router's points are deleted from the database and removed from
        // the topology in one applyTopologyChanges call, before the ADDED event.
        if (routers.add(router)) {
            Triplet<Switch, BigPortNumber, Host> host = getHostByMac(router.getMacAddress());
            if (host != null) {
                removeHost(host.getThird());
            }
            TopologyChanges topologyChanges = new TopologyChanges();
            for (ConnectionPoint connectionPoint : router.getConnectionPoints()) {
                refreshSwitchPorts(connectionPoint.getDpid());

                // Deleting the rows and collecting them as removed links keeps the database and
                // the in-memory topology in step.
                for (LinkEntity linkEntity : databaseService.findSwitchLinks(connectionPoint)) {
                    databaseService.delete(linkEntity);
                    topologyChanges.addRemovedLink(TopologyLink.create(linkEntity));
                }
            }
            applyTopologyChanges(topologyChanges);
            notifyListeners(new RouterTopologyEvent(router, RouterTopologyEventType.ADDED));
        }
    }

    @Override
    public void modifyRouter(Router router, Router oldRouter) {
        // Acts only when the old router was known and the new one is accepted.
        if (routers.remove(oldRouter) && routers.add(router)) {
            Triplet<Switch, BigPortNumber, Host> host = getHostByMac(router.getMacAddress());
            if (host != null) {
                removeHost(host.getThird());
            }
            TopologyChanges topologyChanges = new TopologyChanges();
            // These are the points the router gives up. Controller links there were kept out of
            // the topology while the router held them, so they are re-added now. Example: old
            // points {p1,p2}, new {p2,p3}: links at p1 come back, and stored links at p3 are
            // deleted.
            Set<ConnectionPoint> oldConnectionPoints = SetUtils.difference(oldRouter.getConnectionPoints(), router.getConnectionPoints());
            Iterator<Link> it = linkService.getLinks();
            while (it.hasNext()) {
                Link link = it.next();
                TopologyLink topologyLink = TopologyLink.create(link);
                if (oldConnectionPoints.contains(topologyLink.getFirstConnectionPoint())
                        || oldConnectionPoints.contains(topologyLink.getSecondConnectionPoint())) {
                    topologyChanges.addNewLink(topologyLink);
                }
            }

            // Switches at the freed points are refreshed so their ports are reclassified without
            // the router.
            for (ConnectionPoint oldConnectionPoint : oldConnectionPoints) {
                refreshSwitchPorts(oldConnectionPoint.getDpid());
            }

            for (ConnectionPoint connectionPoint : router.getConnectionPoints()) {
                refreshSwitchPorts(connectionPoint.getDpid());

                for (LinkEntity linkEntity : databaseService.findSwitchLinks(connectionPoint)) {
                    databaseService.delete(linkEntity);
                    topologyChanges.addRemovedLink(TopologyLink.create(linkEntity));
                }
            }
            applyTopologyChanges(topologyChanges);
            notifyListeners(new RouterTopologyEvent(router, oldRouter, RouterTopologyEventType.MODIFIED));
        }
    }

    @Override
    public void removeRouter(Router router) {
        // Every point of the removed router is freed, so all controller links at those points go
        // back into the topology; unlike addRouter, no database rows are touched.
        if (routers.remove(router)) {
            TopologyChanges topologyChanges = new TopologyChanges();
            Set<ConnectionPoint> oldConnectionPoints = router.getConnectionPoints();
            Iterator<Link> it = linkService.getLinks();
            while (it.hasNext()) {
                Link link = it.next();
                TopologyLink topologyLink = TopologyLink.create(link);
                if (oldConnectionPoints.contains(topologyLink.getFirstConnectionPoint())
                        || oldConnectionPoints.contains(topologyLink.getSecondConnectionPoint())) {
                    topologyChanges.addNewLink(topologyLink);
                }
            }

            for (ConnectionPoint oldConnectionPoint : oldConnectionPoints) {
                refreshSwitchPorts(oldConnectionPoint.getDpid());
            }
            applyTopologyChanges(topologyChanges);
            notifyListeners(new RouterTopologyEvent(router, RouterTopologyEventType.REMOVED));
        }
    }

    @Override
    public Router getRouterByMacAddress(MacAddress macAddress) {
        // First router with that MAC, or null.
        for (Router router : routers) {
            if (router.getMacAddress().equals(macAddress)) {
                return router;
            }
        }
        return null;
    }

    @Override
    public boolean isRouterMacAddress(MacAddress macAddress) {
        return getRouterByMacAddress(macAddress) != null;
    }

    @Override
    public Set<Router> getRouters() {
        return routers;
    }

    @Override
    public Set<ConnectionPoint> getRoutersConnectionPoints() {
        // A fresh set is built on each call, so callers such as
        // getRoutersSecondaryConnectionPoints may change it freely.
        Set<ConnectionPoint> connectionsPoints = new HashSet<>();
        for (Router router : routers) {
            connectionsPoints.addAll(router.getConnectionPoints());
        }
        return connectionsPoints;
    }

    @Override
    public Set<ConnectionPoint> getRoutersSecondaryConnectionPoints() {
        // Example: a router with points {a,b,c} and main point a gives {b,c}.
        Set<ConnectionPoint> connectionsPoints = getRoutersConnectionPoints();
        connectionsPoints.removeAll(getRoutersMainConnectionPoints());
        return connectionsPoints;
    }

    @Override
    public Set<ConnectionPoint> getRoutersMainConnectionPoints() {
        Set<ConnectionPoint> connectionsPoints = new HashSet<>();
        for (Router router : routers) {
            connectionsPoints.add(router.getMainConnectionPoint());
        }
        return connectionsPoints;
    }

    @Override
    public boolean hasHost(Host host) {
        // True if any switch lists the host as directly connected.
        for (Switch s : getSwitches()) {
            if (s.hasDirectlyConnectedHost(host)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasConnectionPoint(ConnectionPoint connectionPoint) {
        // Scans every link of the entire topology; a point with no inter-switch link gives false,
        // which refreshSwitchPorts reads as a host-facing port.
        for (TopologyLink link : entireTopology.getLinks()) {
            if (link.hasConnectionPoint(connectionPoint)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasLink(TopologyLink topologyLink) {
        return entireTopology.getLinks().contains(topologyLink);
    }

    @Override
    public boolean hasSwitch(DataPathId dpid) {
        // Equality by dpid, like isSwitchActive.
        return entireTopology.getSwitches().contains(new Switch(dpid));
    }

    @Override
    public boolean hasSwitchWithMacAddress(MacAddress macAddress) {
        for (Switch s : entireTopology.getSwitches()) {
            if (s.getDataPathId().getMacAddress().equals(macAddress)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<TopologyLink> getTreeLinks(Switch s) {
        // Returns an empty set when the switch lies in no cluster, for example before start;
        // otherwise only the tree links at that switch.
        Cluster cluster = clustersDatabase.getClusterWithSwitch(s);
        if (cluster != null) {
            return cluster.getTreeTopology().getLinks(s.getDataPathId());
        }
        return new HashSet<>();
    }

    @Override
    public Set<ConnectionPoint> getTreeConnectionPoints() {
        // Both ends of every tree link, used by refreshSwitchPorts to find ports that may forward.
        Set<ConnectionPoint> connectionPoints = new HashSet<>();
        for (TopologyLink topologyLink : this.getAllTreeLinks()) {
            connectionPoints.add(topologyLink.getFirstConnectionPoint());
            connectionPoints.add(topologyLink.getSecondConnectionPoint());
        }
        return connectionPoints;
    }

    @Override
    public void updateTopologyElementsEntities(TopologyChanges topologyChanges) {
        // Switches already stored under the same dpid are skipped. A new entity's model joins the
        // manufacturer and hardware descriptions, and its name appends the remote address, so the
        // controller must still know the switch.
        for (Switch s : topologyChanges.getNewSwitches()) {
            DatabaseQueryDetails dqd = new DatabaseQueryDetails();
            dqd.addFilter("dpid", FilterOperator.EQ, s.getDataPathId());
            if (!databaseService.any(SwitchEntity.class, dqd)) {
                SwitchEntity switchEntity = new SwitchEntity();
                switchEntity.setDpid(s.getDataPathId().toString());
                DataPathInfo info = controllerService.getDataPathInfo(s.getDataPathId());
                switchEntity.setModel(info.manufacturerDescription() + " / " + info.hardwareDescription());
                switchEntity.setName(switchEntity.getModel() + "_" + info.remoteAddress().toString());

                databaseService.save(switchEntity);
            }
        }

        // A link is saved only when no row matches it in either direction. For example, new link
        // A:1–B:2 is skipped if row B:2–A:1 exists.
        for (TopologyLink link : topologyChanges.getNewLinks()) {
            SwitchEntity s1 = databaseService.findSwitchByDpid(link.getFirstConnectionPoint().getDpid());
            SwitchEntity s2 = databaseService.findSwitchByDpid(link.getSecondConnectionPoint().getDpid());
            long p1 = link.getFirstConnectionPoint().getPort().toLong();
            long p2 = link.getSecondConnectionPoint().getPort().toLong();
            DatabaseQueryDetails dqd1 = new DatabaseQueryDetails();
            dqd1.addFilter("firstDeviceEntity", FilterOperator.EQ, s1);
            dqd1.addFilter("firstPort", FilterOperator.EQ, p1);
            dqd1.addFilter("secondDeviceEntity", FilterOperator.EQ, s2);
            dqd1.addFilter("secondPort", FilterOperator.EQ, p2);

            DatabaseQueryDetails dqd2 = new DatabaseQueryDetails();
            dqd2.addFilter("firstDeviceEntity", FilterOperator.EQ, s2);
            dqd2.addFilter("firstPort", FilterOperator.EQ, p2);
            dqd2.addFilter("secondDeviceEntity", FilterOperator.EQ, s1);
            dqd2.addFilter("secondPort", FilterOperator.EQ, p1);

            if (!databaseService.any(LinkEntity.class, dqd1) && !databaseService.any(LinkEntity.class, dqd2)) {
                LinkEntity linkEntity = new LinkEntity();
                linkEntity.setFirstDeviceEntity(s1);
                linkEntity.setFirstPort(link.getFirstConnectionPoint().getPort().toLong());
                linkEntity.setSecondDeviceEntity(s2);
                linkEntity.setSecondPort(link.getSecondConnectionPoint().getPort().toLong());

                databaseService.save(linkEntity);
            }
        }
    }

    @Override
    public Cluster getRootCluster() {
        return clustersDatabase.getClusterWithSwitch(root);
    }

    @Override
    public Cluster getClusterWithSwitch(Switch s) {
        return clustersDatabase.getClusterWithSwitch(s);
    }

    @Override
    public void applyTopologyChanges(TopologyChanges topologyChanges) {
        // Holds the lock on clustersDatabase for the whole update. The entire topology is always
        // updated; clusters only after start, because start rebuilds them from the entire
        // topology.
        synchronized (clustersDatabase) {
            applyEntireTopologyChanges(topologyChanges);
            if (running) {
                applyClustersTopologyChanges(topologyChanges);
            }
        }
    }

    private void applyEntireTopologyChanges(TopologyChanges changes) {
        // Switches are added before links and links removed before switches, so a link is never
        // added whose switches are missing, and a switch is never removed while its links remain.
        for (Switch s : changes.getNewSwitches()) {
            entireTopology.addSwitch(s);
        }

        for (TopologyLink link : changes.getNewLinks()) {
            entireTopology.addLink(link);
        }
        for (TopologyLink link : changes.getRemovedLinks()) {
            entireTopology.removeLink(link);
        }
        for (Switch s : changes.getRemovedSwitches()) {
            entireTopology.removeSwitch(s);
        }
    }

    private void applyClustersTopologyChanges(TopologyChanges topologyChanges) {
        boolean treeTopologyChanged = false;
        // Works on a copy so clustersDatabase keeps its old state until replace at the end. Each
        // cluster is taken out of the copy before its topology is changed and put back afterwards.
        ClustersDatabase temporaryClustersDatabase = new ClustersDatabase(clustersDatabase);
        for (Switch s : topologyChanges.getNewSwitches()) {
            // Each new switch starts as a cluster of its own, which the link loop below may later
            // join.
            temporaryClustersDatabase.addCluster(Cluster.createWithSwitch(s));
        }

        for (TopologyLink link : topologyChanges.getNewLinks()) {
            Switch firstSwitch = new Switch(link.getFirstConnectionPoint().getDpid());
            Switch secondSwitch = new Switch(link.getSecondConnectionPoint().getDpid());

            Cluster firstCluster = temporaryClustersDatabase.getClusterWithSwitch(firstSwitch);
            // Compared with ==, so both ends must resolve to the very same cluster object to count
            // as one cluster.
            Cluster secondClutser = temporaryClustersDatabase.getClusterWithSwitch(secondSwitch);

            if (firstCluster == secondClutser) {
                // link inside one cluster becomes a secondary link
                temporaryClustersDatabase.removeCluster(firstCluster);
                firstCluster.getEntireTopology().addLink(link);
                temporaryClustersDatabase.addCluster(firstCluster);

                addSecondaryLink(link);
            } else {
                // link between two clusters joins them and becomes a tree link
                temporaryClustersDatabase.removeCluster(firstCluster);
                temporaryClustersDatabase.removeCluster(secondClutser);
                Cluster joinedCluster = Cluster.joined(firstCluster, secondClutser);
                joinedCluster.getEntireTopology().addLink(link);
                joinedCluster.getTreeTopology().addLink(link);
                temporaryClustersDatabase.addCluster(joinedCluster);
                treeTopologyChanged = true;
            }
        }

        for (TopologyLink link : topologyChanges.getRemovedLinks()) {
            // The link leaves the secondary set first. If it was a tree link, the tree minus that
            // link is split from each end, and the entire topology is searched for another link
            // joining the two halves.
            removeSecondaryLink(link);

            Cluster cluster = temporaryClustersDatabase.getClusterWithLink(link);
            if (cluster != null) {
                Topology clusterTreeTopology = cluster.getTreeTopology();
                Topology clusterEntireTopology = cluster.getEntireTopology();
                temporaryClustersDatabase.removeCluster(cluster);
                clusterEntireTopology.removeLink(link);
                temporaryClustersDatabase.addCluster(cluster);
                if (cluster.hasTreeLink(link)) {
                    temporaryClustersDatabase.removeCluster(cluster);
                    clusterTreeTopology.removeLink(link);
                    temporaryClustersDatabase.addCluster(cluster);
                    Switch firstSwitch = new Switch(link.getFirstConnectionPoint().getDpid());
                    Switch secondSwitch = new Switch(link.getSecondConnectionPoint().getDpid());

                    // Example: tree A–B–C, remove B–C. firstPart is {A,B} and secondPart is {C}.
                    // If the cluster also has link A–C it becomes a tree link; otherwise the
                    // cluster splits into two clusters, each keeping its part of the entire links.
                    Topology firstPart = calculateTopologyClustersForElement(clusterTreeTopology, firstSwitch);
                    Topology secondPart = calculateTopologyClustersForElement(clusterTreeTopology, secondSwitch);

                    // clusterEntireTopology already lacks the removed link, so the search cannot
                    // pick that link again.
                    TopologyLink newLink = findLinkBetweenClusters(firstPart, secondPart, clusterEntireTopology);
                    if (newLink == null) {
                        // no replacement link: the cluster splits in two
                        temporaryClustersDatabase.removeCluster(cluster);
                        temporaryClustersDatabase.addCluster(new Cluster(calculateTopologyClustersForElement(clusterEntireTopology, firstSwitch), firstPart));
                        temporaryClustersDatabase.addCluster(new Cluster(calculateTopologyClustersForElement(clusterEntireTopology, secondSwitch), secondPart));

                        treeTopologyChanged = true;
                    } else {
                        // a secondary link reconnects both tree parts
                        temporaryClustersDatabase.removeCluster(cluster);
                        clusterTreeTopology.addLink(newLink);
                        temporaryClustersDatabase.addCluster(cluster);

                        removeSecondaryLink(newLink);
                        treeTopologyChanged = true;
                    }
                }
            }
        }
        for (Switch s : topologyChanges.getRemovedSwitches()) {
            // A cluster is dropped only when it has at most one switch; larger clusters keep the
            // removed switch here.
            Cluster cluster = temporaryClustersDatabase.getClusterWithSwitch(s);
            if (cluster.getEntireTopology().getSwitches().size() <= 1) {
                temporaryClustersDatabase.removeCluster(cluster);
            }
        }
        // Changes become visible only now. Then every switch's ports are reclassified,
        // TOPOLOGY_REBUILT is always sent, and TREE_TOPOLOGY_CHANGED is sent only after a join,
        // split or replacement of a tree link.
        clustersDatabase.replace(temporaryClustersDatabase);
        for (Switch s : getSwitches()) {
            refreshSwitchPorts(s.getDataPathId());
        }
        notifyListeners(new TopologyEvent(TopologyEventType.TOPOLOGY_REBUILT));
        if (treeTopologyChanged) {
            notifyListeners(new TopologyEvent(TopologyEventType.TREE_TOPOLOGY_CHANGED));
        }
    }

    private Set<Topology> calculateTopologyClusters(Topology topology) {
        // One connected component per switch; the Set removes equal components found from
        // different start switches, which relies on Topology equality.
        Set<Topology> clusters = new HashSet<>();
        for (Switch s : topology.getSwitches()) {
            Topology cluster = calculateTopologyClustersForElement(topology, s);
            if (!clusters.contains(cluster)) {
                clusters.add(cluster);
            }
        }
        return clusters;
    }

    private Topology calculateTopologyClustersForElement(Topology topology, Switch element) {
        // Breadth-first search from the start switch that keeps every link it meets, including
        // links that close cycles, so the result holds all links among the reached switches. An
        // isolated switch gives a one-switch topology.
        Topology cluster = new Topology();
        Queue<Switch> q = new LinkedList<>();
        q.add(element);
        do {
            Switch s = q.poll();
            cluster.addSwitch(s);
            for (Pair<ConnectionPoint, TopologyLink> conn : topology.getSwitchConnections(s)) {
                Switch connectedSwitch = Switch.create(conn.getFirst().getDpid());
                TopologyLink link = conn.getSecond();
                cluster.addLink(link);
                if (!cluster.getSwitches().contains(connectedSwitch)) {
                    cluster.addSwitch(connectedSwitch);
                    q.add(connectedSwitch);
                }
            }
        } while (!q.isEmpty());
        return cluster;
    }

    private TopologyLink findLinkBetweenClusters(Topology t1, Topology t2, Topology entireTopology) {
        // Returns the first link of the entire topology that runs from a switch in t1 to one in
        // t2, or null when none exists.
        for (Switch s1 : t1.getSwitches()) {
            for (TopologyLink link : entireTopology.getLinks(s1.getDataPathId())) {
                for (Switch s2 : t2.getSwitches()) {
                    if (link.hasSwitch(s2.getDataPathId())) {
                        return link;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Topology calculateTree(final Topology topology, final Switch root) {
        Topology result = new Topology();
        Queue<Switch> q = new LinkedList<>();
        q.add(root);
        do {
            Switch s = q.poll();
            result.addSwitch(s);
            for (Pair<ConnectionPoint, TopologyLink> conn : topology.getSwitchConnections(s)) {
                Switch connectedSwitch = Switch.create(conn.getFirst().getDpid());
                TopologyLink link = conn.getSecond();
                if (!result.getSwitches().contains(connectedSwitch)) {
                    result.addLink(link);
                    result.addSwitch(connectedSwitch);
                    q.add(connectedSwitch);
                }
            }
        } while (!q.isEmpty());
        return result;
    }

    /**
     * Extends the base tree with switches of the entire topology it does not reach yet
     */
    private Topology calculateFullTree(final Topology entireTopology, Topology baseTree) {
        // Starts from a copy of the base tree and searches outward from each of its switches
        // through the entire topology. A switch it has not reached yet is attached by the first
        // link found. Example: base A–B inside A–B–C–D gains B–C and C–D.
        Topology result = new Topology(baseTree);
        for (Switch aSwitch : baseTree.getSwitches()) {
            Queue<Switch> q = new LinkedList<>();
            q.add(aSwitch);
            do {
                Switch s = q.poll();
                result.addSwitch(s);
                for (Pair<ConnectionPoint, TopologyLink> conn : entireTopology.getSwitchConnections(s)) {
                    Switch connectedSwitch = Switch.create(conn.getFirst().getDpid());
                    TopologyLink link = conn.getSecond();
                    if (!result.getSwitches().contains(connectedSwitch)) {
                        result.addLink(link);
                        result.addSwitch(connectedSwitch);
                        q.add(connectedSwitch);
                    }
                }
            } while (!q.isEmpty());
        }
        return result;
    }

    private Topology calculateTree(final Topology topology) {
        // Uses whichever switch the set yields first; an empty topology makes iterator().next()
        // throw NoSuchElementException.
        return calculateTree(topology, topology.getSwitches().iterator().next());
    }

    @Override
    public boolean isConsistentTree(Topology topology) {
        // Consistent when a breadth-first tree from an arbitrary switch equals the topology
        // itself; this has the same empty-topology rule.
        return calculateTree(topology, topology.getSwitches().iterator().next()).equals(topology);
    }

    private void addSecondaryLink(TopologyLink link) {
        // Events fire only when the set really changes, so duplicate adds or removals stay silent.
        if (secondaryLinks.add(link)) {
            notifyListeners(new LinkTopologyEvent(link, LinkTopologyEventType.ADDED_SECONDARY));
        }
    }

    private void removeSecondaryLink(TopologyLink link) {
        if (secondaryLinks.remove(link)) {
            notifyListeners(new LinkTopologyEvent(link, LinkTopologyEventType.REMOVED_SECONDARY));
        }
    }

    @Override
    public void addListener(TopologyListener topologyListener) {
        listeners.add(topologyListener);
    }

    @Override
    public void removeListener(TopologyListener topologyListener) {
        listeners.remove(topologyListener);
    }

    /**
     * Creates empty topology and fills it with data read from controller
     *
     * @return created topology filled with data read from controller
     */
    private Topology readTopology() {
        // Every switch known to the controller is added; links touching any router connection
        // point are left out.
        Topology result = new Topology();

        for (DataPathInfo dpi : controllerService.getAllDataPathInfo()) {
            result.addSwitch(new Switch(dpi.dpid()));
        }

        final Iterator<Link> linksIterator = linkService.getLinks();
        while (linksIterator.hasNext()) {
            final Link element = linksIterator.next();
            TopologyLink link = TopologyLink.create(element);
            Set<ConnectionPoint> routersConnectionPoints = getRoutersConnectionPoints();
            if (!routersConnectionPoints.contains(link.getFirstConnectionPoint()) && !routersConnectionPoints.contains(link.getSecondConnectionPoint())) {
                result.addLink(link);
            }
        }

        return result;
    }

    private void notifyListeners(TopologyEvent topologyEvent) {
        // Listeners run synchronously on the calling thread, in HashSet order, which has no set
        // sequence.
        for (TopologyListener topologyListener : listeners) {
            topologyListener.event(topologyEvent);
        }
    }

    @Override
    public boolean isConnectionPointUsed(ConnectionPoint connectionPoint) {
        // A point is in use when a router sits on it, or when any stored link at it belongs to a
        // stored tree or path.
        if (getRoutersConnectionPoints().contains(connectionPoint)) {
            return true;
        }
        for (LinkEntity linkEntity : databaseService.findSwitchLinks(connectionPoint)) {
            if (isLinkUsed(linkEntity)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLinkUsed(LinkEntity linkEntity) {
        // Loads all trees and paths on every call; the contains checks depend on LinkEntity
        // equality.
        List<TreeEntity> allTrees = databaseService.getAll(TreeEntity.class);
        List<PathEntity> allPaths = databaseService.getAll(PathEntity.class);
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
        // A switch is in use when: a router attaches to it; it is the main or backup root of a
        // tree with links; one of its links is used; or a Trigger references it.
        List<TreeEntity> allTrees = databaseService.getAll(TreeEntity.class);
        for (ConnectionPoint connectionPoint : getRoutersConnectionPoints()) {
            if (connectionPoint.getDpid().equals(DataPathId.dpid(switchEntity.getDpid()))) {
                return true;
            }
        }
        for (TreeEntity tree : allTrees) {
            if (tree.getLinks().size() > 0) {
                if (tree.getMainRoot().equals(switchEntity) || tree.getBackupRoot() != null && tree.getBackupRoot().equals(switchEntity)) {
                    return true;
                }
            }
        }
        for (LinkEntity linkEntity : databaseService.findSwitchLinks(switchEntity)) {
            if (isLinkUsed(linkEntity)) {
                return true;
            }
        }
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        dqd.addFilter("switchEntity", FilterOperator.EQ, switchEntity);
        if (databaseService.any(Trigger.class, dqd)) {
            return true;
        }
        // The type filter is added to the same query, so this matches only actions that both
        // reference the switch and have type ADD_FLOW.
        dqd.addFilter("type", FilterOperator.EQ, ActionType.ADD_FLOW);
        if (databaseService.any(Action.class, dqd)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "TopologyServiceImpl{" +
                "entireTopology=" + entireTopology +
                ", clustersDatabase=" + clustersDatabase +
                ", listeners=" + listeners +
                ", root=" + root +
                '}';
    }

    @Override
    public void start() {
        // Does nothing when already running. Resets the clusters, root, secondary links and every
        // port set, then rebuilds the clusters. The cluster holding the stored main root uses the
        // stored tree; every other cluster gets a breadth-first tree from an arbitrary switch.
        // running is set last, so until then applyTopologyChanges updates only the entire
        // topology.
        if (!running) {
            TreeEntity treeEntity = settingsService.getNetworkSettings().getMainTree();
            clustersDatabase.clear();
            root = null;
            if (treeEntity != null) {
                root = new Switch(DataPathId.dpid(treeEntity.getMainRoot().getDpid()));
            }
            secondaryLinks.clear();
            for (Switch s : getSwitches()) {
                // Clears the switches' own sets in place so no stale forwarding or disabled port
                // survives a restart.
                s.getForwardingPorts().clear();
                s.getDisabledPorts().clear();
            }

            Set<Topology> entireClusters = calculateTopologyClusters(entireTopology);
            for (Topology entireCluster : entireClusters) {
                if (root != null && entireCluster.hasSwitch(root)) {
                    Topology treeTopology = Topology.create(treeEntity);
                    // Example: a stored tree over {A,B} inside a cluster {A,B,C} is extended to
                    // reach C; when the switch sets match, the stored tree is used as it is.
                    if (!treeTopology.getSwitches().equals(entireCluster.getSwitches())) {
                        treeTopology = calculateFullTree(entireCluster, treeTopology);
                    }
                    clustersDatabase.addCluster(new Cluster(entireCluster, treeTopology));
                } else {
                    clustersDatabase.addCluster(new Cluster(entireCluster, calculateTree(entireCluster)));
                }
            }

            for (TopologyLink link : getAllSecondaryLinks()) {
                addSecondaryLink(link);
            }

            for (Switch s : getSwitches()) {
                refreshSwitchPorts(s.getDataPathId());
            }

            topologyDeviceListener.start();

            running = true;
        }
    }

    @Override
    public void stop() {
        if (running) {
            // Only the clusters are cleared; the entire topology, secondary links and port sets
            // stay as they are. Afterwards applyTopologyChanges updates only the entire topology
            // until the next start.
            clustersDatabase.clear();
            topologyDeviceListener.stop();
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
