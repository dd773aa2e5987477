/*
 * Lists the three kinds of ARP change: an entry added, removed or modified.
 */
package com.beltalio.spear.domain.event.enums;

public enum ArpEventType {
	ADDED,
	REMOVED,
	MODIFIED
}
