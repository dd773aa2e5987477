/*
 * Keeps per-switch MAC routing flows in step with ARP table changes. start registers this object
 * with the ARP service, and stop unregisters it; stop also runs before the bean is destroyed. In
 * between, event turns each single-entry add, remove or modify into the matching routing-entry
 * call on the flow service.
 */
package com.beltalio.spear.flow.listener;

import com.beltalio.spear.arp.api.ArpListener;
import com.beltalio.spear.arp.api.ArpService;
import com.beltalio.spear.arp.model.ArpEvent;
import com.beltalio.spear.arp.model.SingleArpEvent;
import com.beltalio.spear.flow.api.FlowService;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FlowArpListener implements ArpListener {
	@Autowired
	private FlowService flowService;
	@Autowired
	private ArpService arpService;

	private boolean running = false;

	@Override
	public void event(ArpEvent event) {
		// Only single-entry events are acted on; any other event type falls through and is
		// ignored.
		switch (event.getEventType()) {
			case SINGLE_ARP_EVENT: {
				final SingleArpEvent singleArpEvent = (SingleArpEvent) event;
				switch (singleArpEvent.getSingleArpEventType()) {
					case ADDED:
						flowService.addRoutingEntry(singleArpEvent.getDpid(), singleArpEvent.getArpEntry());
						break;
					case REMOVED:
						flowService.removeRoutingEntry(singleArpEvent.getDpid(), singleArpEvent.getArpEntry());
						break;
					case MODIFIED:
						// A modification passes both the previous and the current entry, so the
						// old entry's flows can be rebuilt and replaced.
						flowService.modifyRoutingEntry(singleArpEvent.getDpid(), singleArpEvent.getOldEntry(), singleArpEvent.getArpEntry());
						break;
				}
				break;
			}
		}
	}

	@Override
	public void start() {
		// The flag makes start and stop idempotent, so repeated calls register or unregister the
		// listener only once.
		if (!running) {
			arpService.addListener(this);
			running = true;
		}
	}

	@Override
	public void stop() {
		if (running) {
			arpService.removeListener(this);
			running = false;
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@PreDestroy
	@SuppressWarnings("unused")
	private void preDestroy() {
		stop();
	}
}
