/*
 * Contract for keeping ARP entries per switch, each tying a MAC and IP address to a port on that
 * switch. Entries can be added singly, computed for a MAC across the topology, removed by MAC, or
 * rebuilt when the tree changes. They can be read by switch, by switch and MAC, or by switch and
 * port, and registered listeners are told of changes.
 */
package com.beltalio.spear.arp.api;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.arp.model.ArpEntry;
import com.beltalio.spear.arp.model.ArpTable;
import com.beltalio.spear.topology.model.Host;

import java.util.Set;

import org.springframework.context.Lifecycle;

public interface ArpService extends Lifecycle {
	
	
	void add(DataPathId dpid, ArpEntry arpEntry);
	/**
	 * Rebuilds the whole set of entries from the current topology tree instead of adjusting single
	 * entries.
	 */
	void updateEntriesAfterTreeTopologyChanged();
	
	void addArpEntriesForMacAddress(DataPathId dpid, BigPortNumber port, MacAddress macAddress, IpAddress ipAddress);
	void addArpEntriesForHost(DataPathId dpid, BigPortNumber port, Host directlyConnectedHost);
	void removeArpEntriesForMacAddress(MacAddress macAddress);
	
	ArpTable get(DataPathId dpid);
	ArpEntry get(DataPathId dpid, MacAddress macAddress);
	Set<ArpEntry> get(DataPathId dpid, BigPortNumber port);
	
	void addListener(ArpListener arpListener);
	void removeListener(ArpListener arpListener);
	
}
