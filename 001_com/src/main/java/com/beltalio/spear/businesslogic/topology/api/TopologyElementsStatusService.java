package com.beltalio.spear.businesslogic.topology.api;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Nosdnedge;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.DhcpServerEntity;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.NosdnedgeEntity;
import com.beltalio.spear.domain.entity.PathEntity;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.domain.entity.Trigger;

import java.util.Set;

/**
 * Service which provides information about current status of all topology elements, and relations between them.
 */
public interface TopologyElementsStatusService {

	/**
	 * Check if router is active based on nosdnedge connection point.
	 * @param router Router to check
	 * @return True only when nosdnedge on which router is configured is in active tree. Depends on LP only.
	 */
	boolean isRouterActive(RouterEntity router);

	/**
	 * Check if router is active based on nosdnedge connection point.
	 * @param router Router to check
	 * @return True only when nosdnedge on which router is configured is in active tree. Depends on LP only.
	 */
	boolean isRouterActive(Router router);

	/**
	 * Check if nosdnedge is active based on nosdnedge secondary port.
	 * @param nosdnedge Nosdnedge to check
	 * @return True only when nosdnedge secondary port is in active tree.
	 */
	boolean isNosdnedgeActive(NosdnedgeEntity nosdnedge);

	/**
	 * Check if nosdnedge is active based on nosdnedge secondary port.
	 * @param nosdnedge Nosdnedge to check
	 * @return True only when nosdnedge secondary port is in active tree.
	 */
	boolean isNosdnedgeActive(Nosdnedge nosdnedge);

	/**
	 * Check if connectionPoint is in active tree.
	 * @param connectionPoint Connection point to check
	 * @return True only when connectionPoint is in active tree.
	 */
	boolean isConnectionPointActive(ConnectionPoint connectionPoint);

	/**
	 * Check if switch is active based on its connection points.
	 * Switch is active if it has at least one active connection point.
	 * @param dataPathId Switch's dpid
	 * @return True only when switch has at least one connection point which is in active tree.
	 */
	boolean isSwitchActive(DataPathId dataPathId);

	/**
	 * Check if link is active.
	 * It is active when alSo active ports of both sides (switches) of the link are in active tree.
	 * @param link Link to check
	 * @return True only when two ports connected by the link are in active tree.
	 */
	boolean isLinkActive(TopologyLink link);

	/**
	 * Check if Path object is active. Path is active when all links on it are active.
	 * @param path Path to check.
	 * @return True only when path is active.
	 */
	boolean isPathActive(PathEntity path);

	/**
	 * Check if tree is active.
	 * Tree is considered active when all links on it are active. It also means every point (switches) are active.
	 * @param tree Tree to check.
	 * @return true only when tree is active.
	 */
	boolean isTreeActive(TreeEntity tree);

	/**
	 * Check if connectionPoint is used for anything - meaning at least one link on it or router/nosdnedge configured with it.
	 * It means changes to this connection point should be avoided.
	 * @param connectionPoint Connection point to check
	 * @return True only when any object (link/router/nosdnedge) using the connection point
	 */
	boolean isConnectionPointUsed(ConnectionPoint connectionPoint);

	/**
	 * Check if link is used by any object.
	 * @param link Link to check
	 * @return True only when link is used. For more details use getObjectsThatUseLink method.
	 */
	boolean isLinkUsed(LinkEntity link);

	/**
	 * Check if switch is used by any object.
	 * @param sw Switch to check
	 * @return True only when switch is used. For more details use getObjectsThatUseSwitch method.
	 */
	boolean isSwitchUsed(SwitchEntity sw);

	/**
	 * Check if router is used by any object.
	 * @param router Router to check
	 * @return True only when router is used. For more details use getObjectsThatUseRouter method.
	 */
	boolean isRouterUsed(RouterEntity router);

	/**
	 * Check if nosdnedge is used by any object.
	 * @param nosdnedge Nosdnedge to check
	 * @return True only when nosdnedge is used. For more details use getObjectsThatUseNosdnedge method.
	 */
	boolean isNosdnedgeUsed(NosdnedgeEntity nosdnedge);

	/**
	 * Get all trees which contain provided switch.
	 * @param sw Switch to search in all trees.
	 * @return Set of all trees which contain given switch.
	 */
	Set<TreeEntity> getTreesUseThatSwitch(SwitchEntity sw);

	/**
	 * Get all links which start on given sw.
	 * @param sw Switch to find all links.
	 * @return Set of all links which begins (or ends) on given switch.
	 */
	Set<LinkEntity> getLinksThatUseSwitch(SwitchEntity sw);

	/**
	 * Get all routers which are configured with any port from given switch.
	 * @param sw Switch to check
	 * @return Set of routers which use any port from given switch.
	 */
	Set<Router> getRoutersThatUseSwitch(SwitchEntity sw);

	/**
	 * Get all nosdnedges which are configured with any port from given switch.
	 * @param sw Switch to check
	 * @return Set of nosdnedges which use any port from given switch.
	 */
	Set<Nosdnedge> getNosdnedgesThatUseSwitch(SwitchEntity sw);

	/**
	 * Get all actions which use any port from given switch.
	 * @param sw Switch to check
	 * @return Set of actions which use any port from given switch.
	 */
	Set<Action> getActionsThatUseSwitch(SwitchEntity sw);

	/**
	 * Get all triggers which use any port from given switch.
	 * @param sw Switch to check
	 * @return Set of triggers which use any port from given switch.
	 */
	Set<Trigger> getTriggersThatUseSwitch(SwitchEntity sw);

	/**
	 * Get all dhcp servers which use any port from given switch.
	 * @param sw Switch to check
	 * @return Set of dhcp servers which use any port from given switch.
	 */
	Set<DhcpServerEntity> getDhcpServersThatUseSwitch(SwitchEntity sw);

	/**
	 * Get all trees which contain given link.
	 * @param link Link to search in all trees.
	 * @return Set of trees in which given link is located.
	 */
	Set<TreeEntity> getTreesThatUseLink(LinkEntity link);

	/**
	 * Get all paths which contain given link.
	 * @param link Link to search in all paths.
	 * @return Set of paths in which given link is located.
	 */
	Set<PathEntity> getPathsThatUseLink(LinkEntity link);

	/**
	 * Get router which contain given link in it's nosdnedge connection point.
	 * @param link Link to search in all connection points connected to routers.
	 * @return Router which using given link.
	 */
	Router getRoutersThatUseLink(LinkEntity link);

	/**
	 * Get nosdnedge which contain given link in it's secondary connection.
	 * @param link Link to search in all connection points connected to nosdnedges.
	 * @return Nosdnedge which using given link.
	 */
	Nosdnedge getNosdnedgesThatUseLink(LinkEntity link);

	/**
	 * Get all triggers which using given router.
	 * @param router Router to check
	 * @return Set of triggers which using given router.
	 */
	Set<Trigger> getTriggersThatUseRouter(RouterEntity router);

	/**
	 * Get all triggers which using given nosdnedge.
	 * @param nosdnedge Nosdnedge to check
	 * @return Set of triggers which using given nosdnedge.
	 */
	Set<Trigger> getTriggersThatUseNosdnedge(NosdnedgeEntity nosdnedge);

}
