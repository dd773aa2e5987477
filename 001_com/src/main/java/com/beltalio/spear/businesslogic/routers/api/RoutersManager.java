package com.beltalio.spear.businesslogic.routers.api;

import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.topology.model.Router;

/**
 * Adds, modifies and removes routers in the running topology and publishes RouterEvent for each
 * change.
 */
public interface RoutersManager {

	Router getRouter(MacAddress macAddress);

	void addRouter(Router router);

	void modifyRouter(Router router, Router oldRouter);

	void removeRouter(Router router);

	/**
	 * Routers that indicate this tree stop using it, before the tree is deleted.
	 */
	void removeTree(Long treeId);
}
