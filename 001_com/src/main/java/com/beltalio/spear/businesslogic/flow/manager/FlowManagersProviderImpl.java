/*
 * Chooses and builds a FlowManager for each switch from Spring-injected collaborators.
 * getFlowManager checks DeviceInfoProvider for known switch info. It then asks the HP adapter for
 * the switch's DataPathInfo to tell vSwitch hardware apart, and pairs each manager class with its
 * own FlowBuilder bean. Every manager it creates shares the same FlowClassProviderService and
 * FlowsManager.
 */
package com.beltalio.spear.businesslogic.flow.manager;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.deviceinfoprovider.api.DeviceInfoProvider;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.SwitchInfo;
import com.beltalio.spear.businesslogic.flow.builder.FlowBuilder;
import com.beltalio.spear.businesslogic.flow.classprovider.FlowClassProviderService;
import com.beltalio.spear.businesslogic.flow.database.FlowsManager;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FlowManagersProviderImpl implements FlowManagersProvider {
  private final DeviceInfoProvider deviceInfoProvider;
  private final FlowClassProviderService flowClassProviderService;
  private final FlowsManager flowsManager;
  private final FlowBuilder flowBuilderBase;
  /**
   * The builders are told apart only by their Qualifier bean names, and each manager type is
   * paired with a different one.
   */
  private final FlowBuilder flowBuilderProvision;
  private final FlowBuilder flowBuilderOldProvision;
  private final FlowBuilder flowBuilderProvisionMininet;
  private HPAdapterService hpAdapterService;

  @Autowired
  public FlowManagersProviderImpl(DeviceInfoProvider deviceInfoProvider,
                                  FlowClassProviderService flowClassProviderService,
                                  @Qualifier("flowBuilderBase") 
                                  FlowBuilder flowBuilderBase,
                                  @Qualifier("flowBuilderProvision") 
                                  FlowBuilder flowBuilderProvision,
                                  @Qualifier("flowBuilderOldProvision") 
                                  FlowBuilder flowBuilderOldProvision,
                                  @Qualifier("flowBuilderProvisionMininet") 
                                  FlowBuilder flowBuilderProvisionMininet,
                                  FlowsManager flowsManager,
                                  HPAdapterService hpAdapterService) {
    this.deviceInfoProvider = deviceInfoProvider;
    this.flowClassProviderService = flowClassProviderService;
    this.flowBuilderBase = flowBuilderBase;
    this.flowBuilderProvision = flowBuilderProvision;
    this.flowBuilderOldProvision = flowBuilderOldProvision;
    this.flowBuilderProvisionMininet = flowBuilderProvisionMininet;
    this.flowsManager = flowsManager;
    this.hpAdapterService = hpAdapterService;
  }

  @Override
  public FlowManager getFlowManager(DataPathId dpid) {
    // A new manager is created on every call and nothing is cached, so the switch is re-classified
    // each time.
    FlowManager flowManager = null;
    // An unknown switch skips the adapter lookup entirely.
    Optional<SwitchInfo> switchInfoOptional = deviceInfoProvider.getSwitchInfo(dpid);
    if (switchInfoOptional.isPresent()) {
      DataPathInfo dataPathInfo = hpAdapterService.getDataPathInfo(dpid);
      // A null DataPathInfo counts as not a vSwitch and leads to FlowManagerProvision. The
      // contains check is case-sensitive, so a description containing only "vswitch" also leads
      // there.
      boolean isOvSwitch = dataPathInfo != null
          && dataPathInfo.hardwareDescription().contains("vSwitch");
      if (isOvSwitch) {
        flowManager = new FlowManagerProvisionMininet(flowClassProviderService,
                                              flowsManager,
                                              flowBuilderProvisionMininet);
      }
      else {
        flowManager = new FlowManagerProvision(flowClassProviderService,
                                                 flowsManager,
                                                 flowBuilderProvision);
      }
    } else {
      // An unknown switch gets FlowManagerNull with the base builder, and the case is only logged
      // at debug level.
      LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG,
                    "Switch " + dpid + " Unknown, empty switch info: using FlowManagerNull /1/");
      flowManager = new FlowManagerNull(flowClassProviderService,
                                        flowsManager, 
                                        flowBuilderBase);
    }
    // Every branch assigns a manager, so the initial null is never returned.
    return flowManager;
  }
}
