/*
 * Records one difference found when comparing ARP tables: an entry added to, deleted from or
 * modified in a data path. The three static factories each set the data path, the change type and
 * the entries that type needs, leaving the other entry null.
 */
package com.beltalio.spear.businesslogic.arp.model;

import com.hp.of.lib.dt.DataPathId;

/**
 * Container for the changes in ARP entries.
 */
public class ArpDatabaseChange {

    private DataPathId dpid;

    /**
     * Null for ADDED changes; for MODIFIED it is the entry before the change, paired with newEntry
     * by MAC address in ArpTable's comparison.
     */
    private ArpEntry oldEntry;
    /**
     * Null for DELETED changes.
     */
    private ArpEntry newEntry;

    private ArpDatabaseChangeType type;

    public static ArpDatabaseChange added(DataPathId dpid, ArpEntry newEntry) {
        ArpDatabaseChange change = new ArpDatabaseChange();
        change.dpid = dpid;
        change.newEntry = newEntry;
        change.type = ArpDatabaseChangeType.ADDED;

        return change;
    }

    public static ArpDatabaseChange deleted(DataPathId dpid, ArpEntry oldEntry) {
        ArpDatabaseChange change = new ArpDatabaseChange();
        change.dpid = dpid;
        change.oldEntry = oldEntry;
        change.type = ArpDatabaseChangeType.DELETED;

        return change;
    }

    public static ArpDatabaseChange modified(DataPathId dpid, ArpEntry oldEntry, ArpEntry newEntry) {
        ArpDatabaseChange change = new ArpDatabaseChange();
        change.dpid = dpid;
        change.oldEntry = oldEntry;
        change.newEntry = newEntry;
        change.type = ArpDatabaseChangeType.MODIFIED;

        return change;
    }

    public DataPathId getDpid() {
        return dpid;
    }

    public ArpEntry getOldEntry() {
        return oldEntry;
    }

    public ArpEntry getNewEntry() {
        return newEntry;
    }

    public ArpDatabaseChangeType getType() {
        return type;
    }

    /**
     * An entry the change type leaves unset prints as null.
     */
    @Override
    public String toString() {
        return "ArpDatabaseChange{" +
                "dpid=" + dpid +
                ", oldEntry=" + oldEntry +
                ", newEntry=" + newEntry +
                ", type=" + type +
                '}';
    }
}
