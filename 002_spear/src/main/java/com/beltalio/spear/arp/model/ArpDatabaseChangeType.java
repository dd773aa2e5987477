/*
 * Tells which of ArpDatabaseChange's entries are set: the new one, both, or the old one.
 */
package com.beltalio.spear.arp.model;

public enum ArpDatabaseChangeType {
	ADDED,
	MODIFIED,
	DELETED
}
