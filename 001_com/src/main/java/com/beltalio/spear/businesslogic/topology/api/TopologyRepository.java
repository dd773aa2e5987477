package com.beltalio.spear.businesslogic.topology.api;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.topology.model.ClustersDatabase;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;

import java.util.Set;

/**
 * Main topology repository which has all topology elements in it.
 * That is: Switches collection, Clusters database, root switch and current topology.
 * This repository does not have any asks about current state of each element.
 * That is if switch is active or not, port is active or not etc. For that all queries must go through TopologyService.
 */
public interface TopologyRepository {

	/**
	 * Get all switches in topology
	 * @return All switches
	 */
	Set<Switch> getSwitches();

	/**
	 * Get switch with given dpid
	 * @param dpid Dpid of switch to find
	 * @return Switch with given dpid, or null if not found
	 */
	Switch getSwitch(DataPathId dpid);

	/**
	 * Get all clusters databases (One for each topology cluster from main tree)
	 * @return Clusters database
	 */
	ClustersDatabase getClustersDatabase();

	/**
	 * Set new toopology object to acts as current topology inside current repository.
	 * This method also sets all switches based on new topology.
	 * This method must be used after update or read on new topology from controller.
	 * @param newTopology New topology to replace current one inside repository.
	 */
	void setEntireTopology(Topology newTopology);

	/**
	 * Get current root switch. Only switch from Database.
	 * @return Current root switch
	 */
	Switch getRoot();

	/**
	 * Set new root switch.
	 * Self explained.
	 * @param newRoot New root switch
	 */
	void setRoot(Switch newRoot);

	/**
	 * Get entire topology as stored in repository. This topology can be not the same as current topology from controller.
	 * It is used as some kind of storage for topology.
	 * @return Entire topology
	 */
	Topology getEntireTopology();

	/**
	 * Get all secondary links.
	 * @return All secondary links.
	 */
	Set<TopologyLink> getSecondaryLinks();

	/**
	 * Check if topology service was already start.
	 * Used to just check and prevent running twice.
	 * @return True only when topology service was already run.
	 */
	boolean isTopologyServiceRunning();

	/**
	 * Mark that topology service was started already.
	 * @param topologyServiceRunning Parameter valid if service was already run(true) or not (false).
	 */
	void setTopologyServiceRunning(boolean topologyServiceRunning);

	/**
	 * Increase topology changes counter for debug purposes.
	 * @param diff Difference to increase
	 */
	void addToChangesCounter(long diff);

	/**
	 * Get current topology changes counter.
	 * @return Current topology changes counter.
	 */
	long getChangesCounter();

	/**
	 * Reset topology changes counter. Force it to be 0.
	 * For debug only.
	 */
	void resetChangesCounter();

}
