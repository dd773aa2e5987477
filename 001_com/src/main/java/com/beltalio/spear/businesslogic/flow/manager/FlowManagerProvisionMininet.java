/*
 * Variant of FlowManagerProvision that FlowManagersProviderImpl uses for switches whose hardware
 * description contains "vSwitch". It keeps the parent's setup and adds cleanup of the three
 * table-0 flow classes installed by createOvSwitchGotoTable100FromTable0Flow.
 */
package com.beltalio.spear.businesslogic.flow.manager;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.flow.builder.FlowBuilder;
import com.beltalio.spear.businesslogic.flow.classprovider.FlowClassProviderService;
import com.beltalio.spear.businesslogic.flow.database.FlowsManager;

public class FlowManagerProvisionMininet extends FlowManagerProvision {
  public FlowManagerProvisionMininet(FlowClassProviderService flowClassProviderService,
                                     FlowsManager flowsManager,
                                     FlowBuilder flowBuilder) {
    super(flowClassProviderService, flowsManager, flowBuilder);
  }

  @Override
  public void initializeSwitch(DataPathId dataPathId, boolean copyDnsToController) {
    // Delegates unchanged, so initialization here does not add the table-0 goto flows.
    super.initializeSwitch(dataPathId, copyDnsToController);
  }

  @Override
  public void restoreSwitchState(DataPathId dpid) {
    super.restoreSwitchState(dpid);
    // The parent's cleanup runs first, then the three table-0 classes are removed by base cookie.
    flowsManager.removeFlow(dpid, flowClassProviderService.getOvSwitchGotoTable100ArpFlowClass().baseCookie());
    flowsManager.removeFlow(dpid, flowClassProviderService.getOvSwitchGotoTable100IPv4FlowClass().baseCookie());
    flowsManager.removeFlow(dpid, flowClassProviderService.getOvSwitchTableMiss0FlowClass().baseCookie());
  }
}
