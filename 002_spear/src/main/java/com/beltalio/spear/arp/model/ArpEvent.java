/*
 * Base for ARP events, where each subclass passes its ArpEventType tag to this constructor;
 * SingleArpEvent, for example, passes SINGLE_ARP_EVENT.
 */
package com.beltalio.spear.arp.model;

public abstract class ArpEvent {
	
	private ArpEventType eventType;

	public ArpEvent(ArpEventType eventType) {
		this.eventType = eventType;
	}

	public ArpEventType getEventType() {
		return eventType;
	}

	public void setEventType(ArpEventType eventType) {
		this.eventType = eventType;
	}
	
}
