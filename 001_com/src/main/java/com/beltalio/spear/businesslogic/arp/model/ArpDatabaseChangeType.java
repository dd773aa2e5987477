package com.beltalio.spear.businesslogic.arp.model;

/**
 * Identify the type of ARP change
 */
public enum ArpDatabaseChangeType {
    /**
     * MODIFIED means the same MAC address maps to a different entry.
     */
    ADDED, MODIFIED, DELETED
}
