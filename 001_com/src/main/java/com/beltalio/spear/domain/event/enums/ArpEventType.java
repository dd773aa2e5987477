package com.beltalio.spear.arp.model;

/**
 * Uses REMOVED where ArpDatabaseChangeType uses DELETED.
 */
public enum SingleArpEventType {
	ADDED,
	REMOVED,
	MODIFIED
}
