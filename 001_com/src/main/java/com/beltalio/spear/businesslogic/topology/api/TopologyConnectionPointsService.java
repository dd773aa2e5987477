package com.beltalio.spear.businesslogic.topology.api;

import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;

import java.util.Set;

/**
 * Service which contains all connection points and chooses which connection points are active.
 */
public interface TopologyConnectionPointsService {

	/**
	 * Get all connection points which are active in tree.
	 * @return Set of connection points which are active in tree.
	 */
	Set<ConnectionPoint> getTreeConnectionPoints();

	/**
	 * Check if service has provided connection point.
	 * @param connectionPoint Connection point to check.
	 * @return True only when service has this connection point.
	 */
	boolean hasConnectionPoint(ConnectionPoint connectionPoint);

	/**
	 * Get all routers connection points. Active and secondary.
	 * @return Set of connection points which are configured with routers. Active and secondary.
	 */
	Set<ConnectionPoint> getRoutersConnectionPoints();

	/**
	 * Get all routers connection points secondary.
	 * @return Set of connection points which are configured as secondary connection point for routers.
	 */
	Set<ConnectionPoint> getRoutersSecondaryConnectionPoints();

	/**
	 * Get all routers connection points active.
	 * @return Set of connection points which are configured as active connection point for routers.
	 */
	Set<ConnectionPoint> getRoutersActiveConnectionPoints();

	/**
	 * Get all nosdnedges connection points. Active and secondary.
	 * @return Set of connection points which are configured with nosdnedges. Active and secondary.
	 */
	Set<ConnectionPoint> getNosdnedgesConnectionPoints();

	/**
	 * Get all nosdnedges connection points secondary.
	 * @return Set of connection points which are configured as secondary connection point for nosdnedges.
	 */
	Set<ConnectionPoint> getNosdnedgesSecondaryConnectionPoints();

	/**
	 * Get all nosdnedges connection points active.
	 * @return Set of connection points which are configured as active connection point for nosdnedges.
	 */
	Set<ConnectionPoint> getNosdnedgesActiveConnectionPoints();

}
