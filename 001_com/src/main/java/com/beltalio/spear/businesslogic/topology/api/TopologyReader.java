package com.beltalio.spear.businesslogic.topology.api;

import com.beltalio.spear.businesslogic.topology.model.Topology;

/**
 * This internal service is used to read Spear Topology.
 * It reads switches and links and builds topology model.
 */
public interface TopologyReader {

	/**
	 * Read current topology from controller.
	 * @return Current topology
	 */
	Topology readTopology();

}
