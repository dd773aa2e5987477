package com.beltalio.spear.businesslogic.topology.api;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.domain.model.PortStatus;

import java.util.List;
import java.util.Set;

/**
 * Repository used inside Topology to keep switches updated when something changes inside a switch ports etc.
 */
public interface TopologySwitchesRepository {

	/**
	 * Get all switches in repository.
	 * @return All switches in repository
	 */
	Set<Switch> getSwitches();

	/**
	 * Check if repository has particular switch with given dpid
	 * @return True always when repository has that switch with that dpid
	 */
	boolean hasSwitch(DataPathId dpid);

	/**
	 * Check if repository has particular switch with given mac address
	 * @return True always when repository has that switch with that mac address
	 */
	boolean hasSwitchWithMacAddress(MacAddress macAddress);

	/**
	 * Get full list of all switch ports based on provided parameter.
	 * When switch not found, will return null or empty list of ports.
	 * @param dpid Dpid of switch to find all ports on it
	 * @return List of all ports from given switch from repository.
	 */
	List<Port> getSwitchPorts(DataPathId dpid);

	/**
	 * Get single switch port based on provided parameters.
	 * @param dpid Dpid of switch to find port on it
	 * @param portNumber PortNumber of port to find
	 * @return Port from repository which match both parameters (dpid and port), or null if not found
	 */
	Port getSwitchPort(DataPathId dpid, BigPortNumber portNumber);

	/**
	 * Get switch which have provided dpid
	 * @param dpid Dpid of switch to get
	 * @return switch, or null if there is no such switch
	 */
	Switch getSwitch(DataPathId dpid);

	/**
	 * Set forwarding ports for given switch dpid. These are ports which can be used (forward traffic through them).
	 * @param dpid DPID of switch with given forwarding ports.
	 * @param forwardingPorts Set of forwarding ports of a switch.
	 */
	void setSwitchForwardingPorts(DataPathId dpid, Set<PortStatus> forwardingPorts);

	/**
	 * Set disabled ports for given switch dpid. These are ports which cannot be used (forward traffic through them).
	 * @param dpid DPID of switch with given disabled ports.
	 * @param disabledPorts Set of disabled ports of a switch - blocking or admin down.
	 */
	void setSwitchDisabledPorts(DataPathId dpid, Set<PortStatus> disabledPorts);

}
