package com.beltalio.spear.arp.model;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.MacAddress;

import java.util.HashSet;
import java.util.Set;

/**
 * Entries are unique only as whole values, not per MAC or port.
 */
public class ArpTable {
	
	private DataPathId dpid;
	private Set<ArpEntry> arpEntries = new HashSet<ArpEntry>();

	public ArpTable(DataPathId dpid) {
		this.dpid = dpid;
	}
	
	/**
	 * Returns false only when an entry equal in all four fields is already present.
	 */
	public boolean add(ArpEntry arpEntry) {
		return arpEntries.add(arpEntry);
	}
	
	/**
	 * Returns the first entry found with this MAC, or null. If several share the MAC, which one
	 * comes back depends on HashSet order.
	 */
	public ArpEntry get(MacAddress macAddress) {
		
		Set<ArpEntry> subset = new HashSet<>();
		for(ArpEntry entry : arpEntries) {
			if(entry.getMacAddress().equals(macAddress)) return entry;
		}
		
		return null;
	}
	
	public Set<ArpEntry> get(BigPortNumber port) {
		Set<ArpEntry> result = new HashSet<>();
		for(ArpEntry entry : arpEntries) {
			if(entry.getPort().equals(port)) result.add(entry);
		}
		
		return result;
	}
	
	/**
	 * Returns the live set, so callers' changes alter this table.
	 */
	public Set<ArpEntry> getEntries() {
		return arpEntries;
	}
	
	public boolean hasEntry(ArpEntry arpEntry) {
		for(ArpEntry entry : arpEntries) {
			if(arpEntry.equals(entry)) return true;
		}
		return false;
	}
	
	/**
	 * Pairs entries by MAC. A new port or IP on the same MAC gives one MODIFIED; a changed MAC
	 * gives a DELETED and an ADDED.
	 */
	public Set<ArpDatabaseChange> getDifferences(ArpTable newTable) {
		
		Set<ArpDatabaseChange> changes = new HashSet<ArpDatabaseChange>();
		
		//Figure out which arp entries have been deleted or modified
		for(ArpEntry arpEntry : arpEntries) {
			
			ArpEntry newEntry = newTable.get(arpEntry.getMacAddress());
			//if newEntry is null then the mac address has been deleted from the switch
			if(newEntry == null) {
				changes.add(ArpDatabaseChange.deleted(dpid, arpEntry));
			} 
			//otherwise, the newEntry may have changed
			else if( !newTable.hasEntry(arpEntry) ) {
				changes.add(ArpDatabaseChange.modified(dpid, arpEntry, newEntry));
			}
		}
		
		//Figure out which arp entries have been added
		for(ArpEntry newEntry : newTable.arpEntries) {
			//an entry that this table lacks and no modification carries has been added
			if(!hasEntry(newEntry) && changes.stream().noneMatch(change -> newEntry.equals(change.getNewEntry()))) {
				changes.add(ArpDatabaseChange.added(dpid, newEntry));
			}
		}

		return changes;
	}

	@Override
	public boolean equals(Object  o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ArpTable arpTable = (ArpTable) o;

		if (dpid != null ? !dpid.equals(arpTable.dpid) : arpTable.dpid != null) return false;
		return arpEntries != null ? arpEntries.equals(arpTable.arpEntries) : arpTable.arpEntries == null;
	}

	@Override
	public int hashCode() {
		int result = dpid != null ? dpid.hashCode() : 0;
		result = 31 * result + (arpEntries != null ? arpEntries.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "ArpTable{" +
				"dpid=" + dpid +
				", arpEntries=" + arpEntries +
				'}';
	}
}
