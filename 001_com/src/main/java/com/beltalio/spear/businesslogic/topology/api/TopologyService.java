package com.beltalio.spear.businesslogic.topology.api;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.LinkInfo;
import com.beltalio.spear.businesslogic.topology.model.Nosdnedge;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.NosdnedgeEntity;
import com.beltalio.spear.domain.entity.PathEntity;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.TreeEntity;

import java.util.List;
import java.util.Set;

import org.springframework.context.Lifecycle;

/**
 * Service to get access to Topology (especially current tree) information and data.
 */
public interface TopologyService extends Lifecycle {

	/**
	 * Reset trees, and refresh all topology elements to align topology model to Spear Db and show it in GUI.
	 * USE WITH CARE. Only for test purposes.
	 * It does start of all threads instantaneous
	 */
	void resetEntireTopology();

	/**
	 * Reset topology changes counter.
	 */
	void resetTopologyChangesCounter();

	/**
	 * Restart all services, threads and submodules which are used for Topology to start over.
	 */
	void restart();

	/**
	 * Get number of topology changes done from start of application.
	 * This information is useful for monitoring and testing.
	 * @return Number of changes to topology (new link, new port etc.)
	 */
	long getTopologyChangesCounter();

	/**
	 * Get all links which are known and which are part of Tree and secondary links.
	 * @return Set of all links, which are maybe not in tree, but are active
	 */
	Set<TopologyLink> getAllLinks();

	/**
	 * Get all links which are currently part of Tree.
	 * @return Set of all links which are part of tree
	 */
	Set<TopologyLink> getAllTreeLinks();

	/**
	 * Get all links which are secondary links.
	 * @return Set of all secondary links
	 */
	Set<TopologyLink> getAllSecondaryLinks();

	/**
	 * Get all details about link topology link, like bandwidth, etc.
	 * @param link Link to get details for - LinkEntity
	 * @return When link is in local topology: TopologyLink, otherwise: null
	 */
	LinkInfo getLinkInfo(LinkEntity link);

	/**
	 * Get all local topology switches.
	 * @return Local topology switches
	 */
	Set<Switch> getSwitches();

	/**
	 * Get list of all switch ports for switch with given dpid
	 * @return List of Ports if switch exist, otherwise empty or null list
	 */
	List<Port> getSwitchPorts(DataPathId sw);

	/**
	 * Get switch which have provided dpid
	 * @return switch, or null if there is no such switch
	 */
	Switch getSwitch(DataPathId dpid);

	/**
	 * Get fresh switch data from controller.
	 * This method can be used by other services to refresh internal topology model
	 */
	void refreshSwitchPorts(DataPathId dataPathId);

	/**
	 * Check if any of the switch connection points is active.
	 * Switch can have more than one active connection point
	 * @return True only when there is at least one active connection point (EdgeLink) for given switch.
	 */
	boolean isSwitchActive(DataPathId switchDpid);

	/**
	 * Check if provided link is in the active tree, that is if both ports are active.
	 * @param link Link to check
	 * @return True only when both ports from connection point are active
	 */
	boolean isLinkActive(TopologyLink link);

	/**
	 * Check if given connectionPoint is in tree and operational, that is if it's port is active.
	 * @param connectionPoint ConnectionPoint to check.
	 * @return True only when given connectionPoint is in tree and operational.
	 */
	boolean isConnectionPointActive(ConnectionPoint connectionPoint);

	/**
	 * Checks if router is active. That means if nosdnedge port configured to use with this router is active.
	 * @param router Router to check
	 * @return True only when router (nosdnedge port attached to this router) is active.
	 */
	boolean isRouterActive(RouterEntity router);

	/**
	 * Checks if router is active. That means if nosdnedge port configured to use with this router is active.
	 * @param router Router to check
	 * @return True only when router (nosdnedge port attached to this router) is active.
	 */
	boolean isRouterActive(Router router);

	/**
	 * Checks if nosdnedge is active. That means if nosdnedge connection point (routed user side port) is active
	 * @param nosdnedge Nosdnedge to check
	 * @return True only when nosdnedge (nosdnedge port attached to this router) is active.
	 */
	boolean isNosdnedgeActive(NosdnedgeEntity nosdnedge);

	/**
	 * Checks if nosdnedge is active. That means if nosdnedge connection point (routed user side port) is active
	 * @param nosdnedge Nosdnedge to check
	 * @return True only when nosdnedge (nosdnedge port attached to this router) is active.
	 */
	boolean isNosdnedgeActive(Nosdnedge nosdnedge);

	/**
	 * Check if path is active. That is if all connection points on that path are active,
	 * that is if next link on that path starts/ends on active switch port
	 * @param path Path to check
	 * @return True only when path leads only by active connection points
	 */
	boolean isPathActive(PathEntity path);

	/**
	 * Check if given tree is active, that is if all links are in controller tree.
	 * This method does NOT check if each switch is connected (some links can be missing)
	 * @param tree Tree to check
	 * @return True only when all links are in controller tree
	 */
	boolean isTreeActive(TreeEntity tree);

	/**
	 * Get all routers connection points. Active and secondary.
	 * @return Set of connection points which are configured with routers. Active and secondary.
	 */
	Set<ConnectionPoint> getRoutersConnectionPoints();

	/**
	 * Get all active routers connection points.
	 * @return Set of active connection points which are configured with routers.
	 */
	Set<ConnectionPoint> getRoutersActiveConnectionPoints();

	/**
	 * Get all routers connection points configured as secondary for routers.
	 * @return Set of connection points which are configured as secondary connection point for routers.
	 */
	Set<ConnectionPoint> getRoutersSecondaryConnectionPoints();

	/**
	 * Get all nosdnedges connection points. Active and secondary.
	 * @return Set of connection points which are configured with nosdnedges. Active and secondary.
	 */
	Set<ConnectionPoint> getNosdnedgesConnectionPoints();

	/**
	 * Get all active nosdnedges connection points.
	 * @return Set of active connection points which are configured with nosdnedges.
	 */
	Set<ConnectionPoint> getNosdnedgesActiveConnectionPoints();

	/**
	 * Get all nosdnedges connection points configured as secondary for nosdnedges.
	 * @return Set of connection points which are configured as secondary connection point for nosdnedges.
	 */
	Set<ConnectionPoint> getNosdnedgesSecondaryConnectionPoints();

	/**
	 * Get all user configured connection points (Active and Secondary for routers and nosdnedges).
	 * @return Set of connection points which are configured with routers or nosdnedges. Active and secondary.
	 */
	Set<ConnectionPoint> getAllConnectionPoints();

	/**
	 * Check if provided tree is consistent based on current topology in controller - it is subset of current tree.
	 * @param tree Tree to check
	 * @return True when provided tree is subset of current tree
	 */
	boolean isConsistentTree(Topology tree);

	/**
	 * Check if service has given connectionPoint.
	 * @param connectionPoint ConnectionPoint to check
	 * @return True only when given connectionPoint is used by this service
	 */
	boolean hasConnectionPoint(ConnectionPoint connectionPoint);

	/**
	 * Check if service has link or linkReaversed
	 * @param link Link to check
	 * @return True only when this link or linkReversed is in service
	 */
	boolean hasLink(TopologyLink link);

	/**
	 * Check if internal list of switches has particular switch with given dpid
	 * @return True always when local topology service has that switch with that dpid
	 */
	boolean hasSwitch(DataPathId dpid);

	/**
	 * Check if internal list of switches has particular switch with given mac address.
	 * @return True always when local topology service has that switch with that mac address.
	 */
	boolean hasSwitchWithMacAddress(MacAddress macAddress);

	/**
	 * Check if any object use given connection point.
	 * To get details about what use given connectionPoint execute getObjectsThatUseConnectionPoint method.
	 * @param connectionPoint ConnectionPoint to check.
	 * @return True only when at least one object use given connectionPoint
	 */
	boolean isConnectionPointUsed(ConnectionPoint connectionPoint);

	/**
	 * Get detailed information about object which use provided connection point. It can be link, trigger, action etc.
	 * @param connectionPoint Connection point to check.
	 * @return Details about all objects which use given connection point or empty string when none.
	 */
	String getObjectsThatUseConnectionPoint(ConnectionPoint connectionPoint);

	/**
	 * Get link start or end point at given connectionPoint which can be router or set of devices which is used at a moment.
	 * @param connectionPoint Connection point to check
	 * @return Link start or end point in string format, or empty string (never null)
	 */
	String getSecondDeviceConnectedToConnectionPointAsString(ConnectionPoint connectionPoint);

	/**
	 * Get router which is configured to use given connectionPoint.
	 * @param connectionPoint Connection Point to check
	 * @return Router which use given connectionPoint
	 */
	Router getRouterUsesConnectionPoint(ConnectionPoint connectionPoint);

	/**
	 * Get nosdnedge which is configured to use given connectionPoint.
	 * @param connectionPoint Connection Point to check
	 * @return Nosdnedge which use given connectionPoint
	 */
	Nosdnedge getNosdnedgeUsesConnectionPoint(ConnectionPoint connectionPoint);

	/**
	 * Check if link is used by any object.
	 * @param link Link to check
	 * @return True only when link is used. For more details use getObjectsThatUseLink method.
	 */
	boolean isLinkUsed(LinkEntity link);

	/**
	 * Get detailed information about object which using given link.
	 * @param link Link to check
	 * @return Details about all objects which using given link.
	 */
	String getObjectsThatUseLink(LinkEntity link);

	/**
	 * Check if switch is used by any object.
	 * @param sw Switch to check
	 * @return True only when switch is used. For more details use getObjectsThatUseSwitch method.
	 */
	boolean isSwitchUsed(SwitchEntity sw);

	/**
	 * Get detailed information about object which using provided switch. It can be link, trigger, action etc.
	 * @param sw Switch to check
	 * @return Details about all objects which using given switch.
	 */
	String getObjectsThatUseSwitch(SwitchEntity sw);

	/**
	 * Check if router is used by any object.
	 * @param router Router to check
	 * @return True only when router is used. For more details use getObjectsThatUseRouter method.
	 */
	boolean isRouterUsed(RouterEntity router);

	/**
	 * Get detailed information about object which using provided router. It can be link, trigger, action etc.
	 * @param router Router to check
	 * @return Details about all objects which using given router.
	 */
	String getObjectsThatUseRouter(RouterEntity router);

	/**
	 * Check if nosdnedge is used by any object.
	 * @param nosdnedge Nosdnedge to check
	 * @return True only when nosdnedge is used. For more details use getObjectsThatUseNosdnedge method.
	 */
	boolean isNosdnedgeUsed(NosdnedgeEntity nosdnedge);

	/**
	 * Get detailed information about object which using provided nosdnedge. It can be link, trigger, action etc.
	 * @param nosdnedge Nosdnedge to check
	 * @return Details about all objects which using given nosdnedge.
	 */
	String getObjectsThatUseNosdnedge(NosdnedgeEntity nosdnedge);

	/**
	 * Get suggested tree given root switch. USE ONLY when new switch is added or new link is discovered.
	 * @param rootSwitch Root for tree
	 * @return Suggested (calculated) tree using current topology from controller.
	 */
	Topology getSuggestedTree(Switch rootSwitch);

	/**
	 * Get Topology Repository.
	 * @return Returns TopologyRepository.
	 */
	TopologyRepository getTopologyRepository();

}
