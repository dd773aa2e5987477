package com.beltalio.spear.topology.api;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Triplet;
import com.beltalio.spear.model.LinkEntity;
import com.beltalio.spear.model.PathEntity;
import com.beltalio.spear.model.RouterEntity;
import com.beltalio.spear.model.SwitchEntity;
import com.beltalio.spear.model.TreeEntity;
import com.beltalio.spear.topology.model.Cluster;
import com.beltalio.spear.topology.model.ConnectionPoint;
import com.beltalio.spear.topology.model.Host;
import com.beltalio.spear.topology.model.Router;
import com.beltalio.spear.topology.model.Switch;
import com.beltalio.spear.topology.model.Topology;
import com.beltalio.spear.topology.model.TopologyChanges;
import com.beltalio.spear.topology.model.TopologyLink;

import java.util.List;
import java.util.Set;

import org.springframework.context.Lifecycle;

/**
 * Maintains a graph structure of connected switches, hosts and routers, and
 * forwarding trees.
 *
 */
public interface TopologyService extends Lifecycle
{
    /**
     * Returns the whole graph tracked by the service.
     */
    Topology getEntireTopology();

    Set<TopologyLink> getAllTreeLinks();

    Set<TopologyLink> getAllSecondaryLinks();

    /**
     * Lists all links.
     *
     * @return All links between tracked switches.
     */
    Set<TopologyLink> getLinks();

    /**
     * Returns links of the switch with this dpid.
     */
    Set<TopologyLink> getLinks(DataPathId dpid);

    Set<TopologyLink> getLinks(Switch theSwitch);

    Set<Switch> getSwitches();

    List<Port> getSwitchPorts(DataPathId dpid);

    /**
     * Looks up one port of the given switch by its port number.
     */
    Port getSwitchPort(DataPathId dpid, BigPortNumber portNumber);

    Switch getSwitch(final DataPathId dpid);

    /**
     * Replaces the set of ports the switch may forward on.
     */
    void setSwitchForwardingPorts(DataPathId dpid, Set<BigPortNumber> ports);

    /**
     * Replaces the set of disabled ports on the switch.
     */
    void setSwitchDisabledPorts(DataPathId dpid, Set<BigPortNumber> ports);

    Set<BigPortNumber> getSwitchForwardingPorts(DataPathId dpid);

    /**
     * Reloads the port list for the given switch.
     */
    void refreshSwitchPorts(DataPathId dpid);

    boolean isSwitchActive(DataPathId dpid);

    boolean isLinkActive(TopologyLink link);

    boolean isPortActive(DataPathId dpid, BigPortNumber number);

    boolean isConnectionPointActive(ConnectionPoint cp);

    boolean isRouterActive(RouterEntity re);

    boolean isPathActive(PathEntity path);

    boolean isTreeActive(TreeEntity tree);

    /**
     * The triplet holds the switch, the port number and the host, in that order.
     */
    Triplet<Switch, BigPortNumber, Host> getHostByMac(MacAddress mac);

    void addHost(DataPathId dpid, BigPortNumber port, Host host);

    /**
     * The host is identified by its MAC address.
     */
    void updateHostIp(MacAddress host, IpAddress ipAddress);

    void removeHost(final Host host);

    void addRouter(Router router);

    void modifyRouter(Router source, Router target);

    void removeRouter(Router router);

    Router getRouterByMacAddress(MacAddress macAddress);

    boolean isRouterMacAddress(MacAddress macAddress);

    Set<Router> getRouters();

    Set<ConnectionPoint> getRoutersConnectionPoints();

    Set<ConnectionPoint> getRoutersSecondaryConnectionPoints();

    Set<ConnectionPoint> getRoutersMainConnectionPoints();

    boolean hasHost(final Host host);

    Cluster getRootCluster();

    Cluster getClusterWithSwitch(final Switch theSwitch);

    void applyTopologyChanges(final TopologyChanges changes);

    /**
     * Computes a tree over the given topology rooted at root. The result is returned as a
     * Topology.
     */
    Topology calculateTree(final Topology topology, final Switch root);

    boolean isConsistentTree(final Topology topology);

    /**
     * Registered listeners receive events through TopologyListener.event.
     */
    void addListener(final TopologyListener listener);

    void removeListener(final TopologyListener listener);

    boolean hasConnectionPoint(final ConnectionPoint connectionPoint);

    boolean hasLink(final TopologyLink link);

    boolean hasSwitch(DataPathId dpid);

    boolean hasSwitchWithMacAddress(MacAddress mac);

    Set<TopologyLink> getTreeLinks(final Switch theSwitch);

    Set<ConnectionPoint> getTreeConnectionPoints();

    /**
     * Takes the same TopologyChanges type as applyTopologyChanges.
     */
    void updateTopologyElementsEntities(final TopologyChanges changes);

    boolean isConnectionPointUsed(ConnectionPoint connectionPoint);

    boolean isLinkUsed(LinkEntity link);

    boolean isSwitchUsed(SwitchEntity switchEntity);

}
