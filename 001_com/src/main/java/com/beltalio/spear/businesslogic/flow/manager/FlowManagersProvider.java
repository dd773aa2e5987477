/*
 * Looks up the FlowManager to use for a given switch.
 */
package com.beltalio.spear.businesslogic.flow.manager;

import com.hp.of.lib.dt.DataPathId;

public interface FlowManagersProvider {

  FlowManager getFlowManager(DataPathId dpid);

}
