package com.beltalio.spear.businesslogic.arp.model;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.MacAddress;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Stores ARP entries for a specified data path.
 */
public class ArpTable {

    private DataPathId dpid;

    /**
     * Membership uses ArpEntry.equals over all fields, so several entries may share one MAC
     * address.
     */
    private Set<ArpEntry> arpEntries = new HashSet<ArpEntry>();

    /**
     * Constructor
     *
     * @param dpid data path id
     */
    public ArpTable(DataPathId dpid) {
        this.dpid = dpid;
    }

    /**
     * Add an ARP entry to the current table.
     *
     * @param arpEntry ARP entry.
     * @return true if the entry has been added successfully.
     */
    public boolean add(ArpEntry arpEntry) {
        return arpEntries.add(arpEntry);
    }

    /**
     * Get an ARP entry.
     * @param macAddress ARP entry MAC address.
     * @return ARP entry.
     */
    public ArpEntry get(MacAddress macAddress) {
        // Linear scan; when several entries share the MAC address, hash order decides which one is
        // returned. Entries need a non-null MAC address.
        for (ArpEntry entry : arpEntries) {
            if (entry.getMacAddress().equals(macAddress)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Get the ARP entries stored in a specific port.
     *
     * @param port port number
     * @return ARP Entries.
     */
    public Set<ArpEntry> get(BigPortNumber port) {
        Set<ArpEntry> result = new HashSet<ArpEntry>();
        // Every entry must have a non-null port here.
        for (ArpEntry entry : arpEntries) {
            if (entry.getPort().equals(port)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Get all ARP entries.
     *
     * @return ARP entries.
     */
    public Set<ArpEntry> getEntries() {
        // Returns the live set; ArpDatabase.removeArps removes entries through it.
        return arpEntries;
    }

    public boolean hasEntry(ArpEntry arpEntry) {
        // Calls equals in a loop instead of contains, so it still finds an entry whose fields
        // changed after it was added.
        for (ArpEntry entry : arpEntries) {
            if (arpEntry.equals(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compare the current table with a new table to find the differences.
     *
     * @param newTable table to be compared
     * @return the differences between this table and the new one
     */
    public List<ArpDatabaseChange> getDifferences(ArpTable newTable) {
        List<ArpDatabaseChange> changes = new LinkedList<ArpDatabaseChange>();

        for (ArpEntry arpEntry : arpEntries) {
            // Matching is by MAC address; an entry that the new table no longer holds unchanged is
            // reported as MODIFIED.
            ArpEntry newEntry = newTable.get(arpEntry.getMacAddress());
            if (newEntry == null) {
                changes.add(ArpDatabaseChange.deleted(dpid, arpEntry));
            } else if (!newTable.hasEntry(arpEntry)) {
                changes.add(ArpDatabaseChange.modified(dpid, arpEntry, newEntry));
            }
        }

        // This pass only adds: new entries that this table lacks and no modification carries.
        for (ArpEntry newEntry : newTable.arpEntries) {
            if (!hasEntry(newEntry) && changes.stream().noneMatch(change -> newEntry.equals(change.getNewEntry()))) {
                changes.add(ArpDatabaseChange.added(dpid, newEntry));
            }
        }

        return changes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ArpTable arpTable = (ArpTable) o;

        // The data path is part of equality, so tables for different data paths never compare
        // equal.
        if (dpid != null ? !dpid.equals(arpTable.dpid) : arpTable.dpid != null) {
            return false;
        }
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

    public String toStringHuman() {
        String result = "ArpTable: " + dpid;

        for (ArpEntry arpEntry : arpEntries) {
            result += "\n  " + arpEntry.toStringHuman();
        }
        return result;
    }
}
