package com.beltalio.spear.arp.model;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds one ArpTable per switch dpid. Equality and hash compare the whole map, so empty tables
 * stored by lookups count.
 */
public class ArpDatabase {
	
	HashMap<DataPathId, ArpTable> arpTables = new HashMap<DataPathId, ArpTable>();
	
	public boolean add(DataPathId dpid, ArpEntry arpEntry) {
		
		ArpTable arpTable = arpTables.get(dpid);
		if(arpTable == null) { 
			arpTable = new ArpTable(dpid);
			arpTables.put(dpid, arpTable);
		}
		
		return arpTable.add(arpEntry);
	}
	
	/**
	 * Removes at most one entry per table: the first whose MAC matches. Returns each removal
	 * paired with its dpid, or an empty set if nothing matched.
	 */
	public Set<Pair<DataPathId, ArpEntry>> removeArps(MacAddress macAddress) {
		
		Set<Pair<DataPathId, ArpEntry>> removed = new HashSet<Pair<DataPathId, ArpEntry>>();
		for(Map.Entry<DataPathId, ArpTable> table : arpTables.entrySet()) {
			for(ArpEntry arpEntry : table.getValue().getEntries()) {
				if(arpEntry.getMacAddress().equals(macAddress)) {
					// Removes through the live set from getEntries, so the table itself shrinks.
					table.getValue().getEntries().remove(arpEntry);
					removed.add(Pair.valueOf(table.getKey(), arpEntry));
					// Stops iterating this table right after the removal, so the iterator is never
					// advanced over the changed set.
					break;
				}
			}
		}
		
		return removed;
	}
	
	/**
	 * Lookups by dpid never return null. An unknown dpid gets an empty table stored in the map,
	 * which changes equals and hashCode.
	 */
	public ArpTable get(DataPathId dpid) {
		return getSafeArpTable(dpid);
	}
	
	public ArpEntry get(DataPathId dpid, MacAddress macAddress) {
		return getSafeArpTable(dpid).get(macAddress);
	}
	
	public Set<ArpEntry> get(DataPathId dpid, BigPortNumber port) {
		return getSafeArpTable(dpid).get(port);
	}
	
	/**
	 * Lists the changes going from this database to newDatabase. Tables are matched by dpid, and
	 * entries within a table by MAC address.
	 */
	public Set<ArpDatabaseChange> getDifferences(ArpDatabase newDatabase) {
		
		Set<ArpDatabaseChange> changes = new HashSet<ArpDatabaseChange>();
		
		//Figure out which arp entries have been deleted and modified
		for(Map.Entry<DataPathId, ArpTable> entry : arpTables.entrySet()) {
			
			DataPathId dpid = entry.getKey();
			ArpTable table = entry.getValue();
			// Reads the map directly so no empty table is stored in newDatabase for a dpid it lacked.
			ArpTable newTable = newDatabase.arpTables.get(dpid);
			
			//If the dpid no longer exists in the new database then the entire ArpTable has been deleted
			if(newTable == null) {
				for(ArpEntry deletedEntry : table.getEntries()) {
					changes.add( ArpDatabaseChange.deleted(dpid, deletedEntry) );
				}
			} else {
				changes.addAll(table.getDifferences(newTable));
			}
		}
		
		//Figure out which arp entries have been added
		for(Map.Entry<DataPathId, ArpTable> entry : newDatabase.arpTables.entrySet()) {
			
			DataPathId dpid = entry.getKey();
			ArpTable table = entry.getValue();
			ArpTable oldTable = arpTables.get(dpid);
			
			//If the dpid was previously not in the database then this is a new ArpTable
			if(oldTable == null) {
				for(ArpEntry addedEntry : table.getEntries()) {
					changes.add( ArpDatabaseChange.added(dpid, addedEntry) );
				}
			}
		}
		
		return changes;
	}

	
	private ArpTable getSafeArpTable(DataPathId dpid) {
		ArpTable arpTable = arpTables.get(dpid);
		if(arpTable == null) { 
			arpTable = new ArpTable(dpid);
			arpTables.put(dpid, arpTable);
		}
		
		return arpTable;
	}

	@Override
	public boolean equals(Object  o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ArpDatabase that = (ArpDatabase) o;

		return arpTables.equals(that.arpTables);
	}

	@Override
	public int hashCode() {
		return arpTables.hashCode();
	}

	@Override
	public String toString() {
		return "ArpDatabase{" +
				"arpTables=" + arpTables +
				'}';
	}
}
