/*
 * Combines Spring lifecycle and flow manager operations with adding and removing isolation flows
 * between two address groups.
 */
package com.beltalio.spear.businesslogic.flow.api;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.flow.manager.FlowManager;
import com.beltalio.spear.domain.model.IpAddressGroup;

import org.springframework.context.Lifecycle;

public interface FlowService extends Lifecycle, FlowManager {
	void addHostsIsolationFlows(IpAddressGroup firstGroup, IpAddressGroup secondGroup);
	
	void removeHostsIsolationFlows(IpAddressGroup firstGroup, IpAddressGroup secondGroup);

	/**
	 * Does nothing unless an implementation overrides it.
	 */
	@Override
	default void refreshBroadcastFlows(DataPathId dpid) {
	}
}
