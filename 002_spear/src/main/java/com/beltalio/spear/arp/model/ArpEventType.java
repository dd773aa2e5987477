/*
 * Tags which ArpEvent subclass an event is; SingleArpEvent sets SINGLE_ARP_EVENT.
 */
package com.beltalio.spear.arp.model;

public enum ArpEventType {
	SINGLE_ARP_EVENT,
	MAC_ARP_EVENT,
	HOST_ARP_EVENT
}
