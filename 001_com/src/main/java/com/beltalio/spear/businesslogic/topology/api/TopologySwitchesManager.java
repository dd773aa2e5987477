package com.beltalio.spear.businesslogic.topology.api;

import com.hp.of.lib.dt.DataPathId;

/**
 * Service used inside Topology to keep switches updated when something changes inside a switch ports etc.
 */
public interface TopologySwitchesManager {

	/**
	 * Get fresh switch data from controller.
	 * Internally get all ports of a particular switch
	 */
	void refreshSwitchPorts(DataPathId dataPathId);

}
