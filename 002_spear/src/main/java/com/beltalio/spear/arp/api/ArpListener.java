/*
 * Receives ARP events from the service through event, with a start/stop lifecycle.
 */
package com.beltalio.spear.arp.api;

import com.beltalio.spear.arp.model.ArpEvent;

import org.springframework.context.Lifecycle;

public interface ArpListener extends Lifecycle {
	
	void event(ArpEvent arpEvent);
	
}
