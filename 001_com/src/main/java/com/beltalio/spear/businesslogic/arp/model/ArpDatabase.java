package com.beltalio.spear.businesslogic.arp.model;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores the ARP table information for all data paths.
 */
public class ArpDatabase {

    /**
     * One table per data path; add and every get create tables on demand, so a key can map to an
     * empty table.
     */
    HashMap<DataPathId, ArpTable> arpTables = new HashMap<DataPathId, ArpTable>();

    /**
     * Constructor
     */
    public ArpDatabase() {
    }

    /**
     * Add a new ARP entry to a specified data path.
     * @param dpid data path id.
     * @param arpEntry new ARP entry.
     * @return true if the entry was added, false if it was previously defined.
     */
    public boolean add(DataPathId dpid, ArpEntry arpEntry) {
        ArpTable arpTable = arpTables.get(dpid);

        if (arpTable == null) {
            arpTable = new ArpTable(dpid);
            arpTables.put(dpid, arpTable);
        }
        return arpTable.add(arpEntry);
    }

    /**
     * Removes an entry regardless of the data path
     *
     * @param macAddress the MAC address of interest
     * @return A set holding a pair for each ARP that was removed for the specified MAC address
     */
    public Set<Pair<DataPathId, ArpEntry>> removeArps(MacAddress macAddress) {
        Set<Pair<DataPathId, ArpEntry>> removed = new HashSet<Pair<DataPathId, ArpEntry>>();

        Iterator<Map.Entry<DataPathId, ArpTable>> i = arpTables.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<DataPathId, ArpTable> table = i.next();

            for (ArpEntry arpEntry : table.getValue().getEntries()) {
                if (arpEntry.getMacAddress().equals(macAddress)) {
                    table.getValue().getEntries().remove(arpEntry);
                    removed.add(Pair.valueOf(table.getKey(), arpEntry));
                    // The break is required: continuing the for-each over the set just modified
                    // would throw ConcurrentModificationException. So at most one entry per data
                    // path is removed, even if several share the MAC address.
                    break;
                }
            }
        }
        return removed;
    }

    /**
     * Get a data path's ARP table.
     * @param dpid data path id.
     * @return ARP table.
     */
    public ArpTable get(DataPathId dpid) {
        // Never returns null; the table returned is the live one, so changes to it change this
        // database.
        return getSafeArpTable(dpid);
    }

    /**
     * Get a ARP entry for a specified data path id and MAC address.
     * @param dpid Data path ID.
     * @param macAddress ARP entry MAC address.
     * @return ARP entry.
     */
    public ArpEntry get(DataPathId dpid, MacAddress macAddress) {
        return getSafeArpTable(dpid).get(macAddress);
    }

    /**
     * Get the ARP entries for a specified data path and port.
     *
     * @param dpid Data path id
     * @param port port number
     * @return ARP Entries.
     */
    public Set<ArpEntry> get(DataPathId dpid, BigPortNumber port) {
        return getSafeArpTable(dpid).get(port);
    }

    /**
     * Compare the current ARP database with a new ARP database to find the differences.
     *
     * @param newDatabase ARP database
     * @return differences between this database and the new one
     */
    public List<ArpDatabaseChange> getDifferences(ArpDatabase newDatabase) {
        List<ArpDatabaseChange> changes = new LinkedList<ArpDatabaseChange>();

        // Compare entries.
        for (Map.Entry<DataPathId, ArpTable> entry : arpTables.entrySet()) {
            DataPathId dpid = entry.getKey();
            ArpTable table = entry.getValue();
            // Reads the map directly so no empty table is stored in newDatabase for a data path it
            // lacks.
            ArpTable newTable = newDatabase.arpTables.get(dpid);
            if (newTable == null) {
                // Add every ARP entry as a deletion
                for (ArpEntry deletedEntry : table.getEntries()) {
                    changes.add(ArpDatabaseChange.deleted(dpid, deletedEntry));
                }
            } else {
                // Find the differences between the two entries
                changes.addAll(table.getDifferences(newTable));
            }
        }
        // Compare new entries
        for (Map.Entry<DataPathId, ArpTable> entry : newDatabase.arpTables.entrySet()) {
            DataPathId dpid = entry.getKey();
            ArpTable table = entry.getValue();
            // get stores an empty table here for data paths found only in newDatabase.
            ArpTable oldTable = get(dpid);
            // Non-empty old tables already had their additions reported by ArpTable.getDifferences
            // in the first loop.
            if (oldTable == null || oldTable.getEntries().isEmpty()) {
                for (ArpEntry addedEntry : table.getEntries()) {
                    changes.add(ArpDatabaseChange.added(dpid, addedEntry));
                }
            }
        }

        return changes;
    }

    private ArpTable getSafeArpTable(DataPathId dpid) {
        ArpTable arpTable = arpTables.get(dpid);

        if (arpTable == null) {
            arpTable = new ArpTable(dpid);
            arpTables.put(dpid, arpTable);
        }

        return arpTable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ArpDatabase that = (ArpDatabase) o;
        // An absent data path and an empty table for it are not equal, so a get for an unknown
        // data path can change equality and hashCode.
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

    public String toStringHuman() {
        String result = "ArpDatabase:\n";
        // Tables appear in HashMap order, which is not fixed.
        for (Map.Entry<DataPathId, ArpTable> entry : arpTables.entrySet()) {
            ArpTable table = entry.getValue();
            result += "\n" + table.toStringHuman();
        }
        return result;
    }
}
