package com.beltalio.spear.businesslogic.routers.api;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Router;

import java.util.Set;

/**
 * Holds Router objects as a Set; routers are equal when their MAC addresses are. Lookups go by
 * MAC, IP or connection point.
 */
public interface RoutersRepository {

	Set<Router> getRouters();

	boolean addRouter(Router router);

	boolean removeRouter(Router router);

	boolean hasRouter(Router router);

	Router getRouterByMacAddress(MacAddress macAddress);

	Router getRouterByIpAddress(IpAddress ipAddress);

	Router getRouterByConnectionPoint(ConnectionPoint connectionPoint);

	boolean isRouterMacAddress(MacAddress macAddress);

	/**
	 * True when some router with an active connection test uses this address as the test source.
	 */
	boolean isRouterConnectionTestSource(IpAddress ipAddress);

}
