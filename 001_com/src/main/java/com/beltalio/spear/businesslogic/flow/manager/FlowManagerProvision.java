/*
 * Programs switch flows for a provisioned switch by pairing a FlowBuilder, which makes Flow
 * objects, with a FlowsManager, which adds, modifies or removes them for a DataPathId. Public
 * entry points such as initializeSwitch, the port-redirection trio and the routing-entry methods
 * fan out to protected helpers. Each helper builds one or more flows and hands them to
 * flowsManager. Modify and remove paths rebuild the old flow from fromPort with an empty target
 * set, so callers never pass the previous port list. restoreSwitchState instead removes whole flow
 * classes by cookies taken from flowClassProviderService.
 */
package com.beltalio.spear.businesslogic.flow.manager;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.businesslogic.arp.model.ArpEntry;
import com.beltalio.spear.businesslogic.flow.builder.FlowBuilder;
import com.beltalio.spear.businesslogic.flow.classprovider.FlowClassProviderService;
import com.beltalio.spear.businesslogic.flow.database.FlowsManager;
import com.beltalio.spear.businesslogic.flow.model.Flow;
import com.beltalio.spear.utils.SetUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * FlowManagersProviderImpl picks this class for known switches whose hardware description lacks
 * "vSwitch", and the Mininet subclass otherwise.
 */
public class FlowManagerProvision extends FlowManagerBase {
  public FlowManagerProvision(FlowClassProviderService flowClassProviderService,
                              FlowsManager flowsManager,
                              FlowBuilder flowBuilder) {
    super(flowClassProviderService, flowsManager, flowBuilder);
  }

  @Override
  protected void addBroadcastRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
    // Broadcast and multicast flows get the same target set, with fromPort filtered out through
    // SetUtils.withoutElement so traffic is not sent back where it arrived; for example, fromPort
    // 3 with toPorts {1,2,3} gives targets {1,2}.
    Flow broadcastFlow = flowBuilder.createBroadcastFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort));
    Flow multicastFlow = flowBuilder.createMulticastFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort));
    flowsManager.addFlow(dpid, broadcastFlow, false);
    flowsManager.addFlow(dpid, multicastFlow, false);
  }

  @Override
  protected void removeBroadcastRedirectionFlow(DataPathId dpid, BigPortNumber fromPort) {
    // The flows are rebuilt with an empty target set only to identify them for removal. fromPort
    // is the only input that varies, so the caller needs no record of the ports used when the
    // flows were added.
    Flow broadcastFlow = flowBuilder.createBroadcastFlow(fromPort, new HashSet<>());
    Flow multicastFlow = flowBuilder.createMulticastFlow(fromPort, new HashSet<>());
    flowsManager.removeFlow(dpid, broadcastFlow);
    flowsManager.removeFlow(dpid, multicastFlow);
  }

  @Override
  protected void modifyBroadcastRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, Set<BigPortNumber> newPorts) {
    // The old flows use an empty target set, as in removal, while the new flows get the filtered
    // newPorts. Broadcast is modified before multicast, in the same order as on add.
    Flow oldBroadcastFlow = flowBuilder.createBroadcastFlow(fromPort, new HashSet<>());
    Flow newBroadcastFlow = flowBuilder.createBroadcastFlow(fromPort, SetUtils.withoutElement(newPorts, fromPort));
    Flow oldMulticastFlow = flowBuilder.createMulticastFlow(fromPort, new HashSet<>());
    Flow newMulticastFlow = flowBuilder.createMulticastFlow(fromPort, SetUtils.withoutElement(newPorts, fromPort));

    flowsManager.modifyFlow(dpid, oldBroadcastFlow, newBroadcastFlow);
    flowsManager.modifyFlow(dpid, oldMulticastFlow, newMulticastFlow);
  }

  @Override
  protected void addControllerRedirectionFlow(DataPathId dpid) {
    // This is one table-miss IPv4 flow per switch, independent of any port.
    Flow flow = flowBuilder.createTableMissIPv4RedirectionFlow();
    flowsManager.addFlow(dpid, flow, false);
  }

  @Override
  protected void addArpRedirectionFlow(DataPathId dpid,
                                       BigPortNumber fromPort,
                                       Set<BigPortNumber> toPorts,
                                       boolean toController) {
    // toController is passed through unchanged, and the target set is filtered against fromPort
    // like the broadcast flows.
    Flow flow = flowBuilder.createArpFlow(fromPort, SetUtils.withoutElement(toPorts, fromPort), toController);
    flowsManager.addFlow(dpid, flow, false);
  }

  @Override
  protected void modifyArpRedirectionFlow(DataPathId dpid,
                                          BigPortNumber fromPort,
                                          Set<BigPortNumber> newPorts,
                                          boolean toController) {
    // The old flow is rebuilt with the caller's current toController. If that flag changed between
    // add and modify, this old flow differs in that flag from the one that was added.
    Flow oldFlow = flowBuilder.createArpFlow(fromPort, new HashSet<>(), toController);
    Flow newFlow = flowBuilder.createArpFlow(fromPort,
                                             SetUtils.withoutElement(newPorts, fromPort),
                                             toController);
    flowsManager.modifyFlow(dpid, oldFlow, newFlow);
  }

  @Override
  protected void removeArpRedirectionFlow(DataPathId dpid, BigPortNumber fromPort, boolean toController) {
    // As in modify, the rebuilt flow carries the caller's toController, so it only matches the
    // added flow in that flag when the same value is given.
    Flow flow = flowBuilder.createArpFlow(fromPort, new HashSet<>(), toController);
    flowsManager.removeFlow(dpid, flow);
  }

  protected void addArpGotoTableFlow(DataPathId dpid) {
    Flow arpGotoTableFlow = flowBuilder.createArpGotoTable200Flow();
    flowsManager.addFlow(dpid, arpGotoTableFlow, false);
  }

  protected void addDhcpServerClientGotoTableFlow(DataPathId dpid) {
    Flow dhcpServerClientGotoTableFlow = flowBuilder.createDhcpServerClientGotoTable200Flow();
    flowsManager.addFlow(dpid, dhcpServerClientGotoTableFlow, false);
  }

  @Override
  protected void addDhcpClientServerBroadcastFlow(DataPathId dpid,
                                                  BigPortNumber fromPort,
                                                  Set<BigPortNumber> toPorts) {
    Flow dhcpClientServerBroadcastFlow = flowBuilder.createDhcpClientServerBroadcastFlow(fromPort,
                                                                                         SetUtils.withoutElement(toPorts,
                                                                                                                 fromPort));
    flowsManager.addFlow(dpid, dhcpClientServerBroadcastFlow, false);
  }

  @Override
  protected void modifyDhcpClientServerBroadcastFlow(DataPathId dpid,
                                                     BigPortNumber fromPort,
                                                     Set<BigPortNumber> newPorts) {
    Flow oldFlow = flowBuilder.createDhcpClientServerBroadcastFlow(fromPort, new HashSet<>());
    Flow newFlow = flowBuilder.createDhcpClientServerBroadcastFlow(fromPort, SetUtils.withoutElement(newPorts,
                                                                                                     fromPort));
    flowsManager.modifyFlow(dpid, oldFlow, newFlow);
  }

  @Override
  protected void removeDhcpClientServerBroadcastFlow(DataPathId dpid, BigPortNumber fromPort) {
    Flow dhcpClientServerBroadcastFlow = flowBuilder.createDhcpClientServerBroadcastFlow(fromPort, new HashSet<>());
    flowsManager.removeFlow(dpid, dhcpClientServerBroadcastFlow);
  }

  protected void addDhcpClientServerBroadcastGotoTableFlow(DataPathId dpid) {
    Flow dhcpClientServerBroadcastGotoTableFlow = flowBuilder.createDhcpClientServerBroadcastGotoTable200Flow();
    flowsManager.addFlow(dpid, dhcpClientServerBroadcastGotoTableFlow, false);
  }

  /**
   * Adds three flows in sequence, reusing the local: ARP and IPv4 goto-table-100 flows from table
   * 0, then a table-0 miss drop. The Mininet subclass removes these three classes on restore.
   */
  protected void createOvSwitchGotoTable100FromTable0Flow(DataPathId dpid) {
    Flow flow = flowBuilder.createOvSwitchGotoTable100FromTable0ArpFlow();
    flowsManager.addFlow(dpid, flow, false);
    flow = flowBuilder.createOvSwitchGotoTable100FromTable0IPv4Flow();
    flowsManager.addFlow(dpid, flow, false);
    flow = flowBuilder.createOvSwitchTableMiss0DropFlow();
    flowsManager.addFlow(dpid, flow, false);
  }

  protected void addTableMiss200DropFlow(DataPathId dpid) {
    Flow tableMiss200DropFlow = flowBuilder.createTableMiss200DropFlow();
    // This is the only add in this class that passes true as the third argument of addFlow.
    flowsManager.addFlow(dpid, tableMiss200DropFlow, true);
  }

  @Override
  public void initializeSwitch(DataPathId dataPathId, boolean copyDnsToController) {
    // addTableMissDropFlow, addIp6DropFlow and addDhcpServerClientFlow are inherited rather than
    // defined here. The table-200 miss drop is added before the ARP and DHCP goto-table-200 flows.
    addTableMissDropFlow(dataPathId);
    addIp6DropFlow(dataPathId);
    addTableMiss200DropFlow(dataPathId);
    addArpGotoTableFlow(dataPathId);
    addDhcpClientServerBroadcastGotoTableFlow(dataPathId);
    addDhcpServerClientFlow(dataPathId);
    // DNS copy flows are either added or explicitly removed. Re-running initialization after the
    // flag flips therefore leaves the switch matching the current setting.
    if (copyDnsToController) {
      addDnsFlow(dataPathId);
      addDnsFromServerFlow(dataPathId);
    }
    else {
      removeDnsFlow(dataPathId);
      removeDnsFromServerFlow(dataPathId);
    }

    // The lock flows are cleared last, only after all the normal flows above have been requested.
    removeChangesSwitchLockFlow(dataPathId);
    removeUpgradeLockFlow(dataPathId);
  }

  @Override
  public void restoreSwitchState(DataPathId dpid) {
    // The first three removals target baseCookie()+1, and the base cookies of the same classes are
    // removed further down. Both cookies therefore go; for example, base cookie 40 removes 41 here
    // and 40 later.
    flowsManager.removeFlow(dpid, flowClassProviderService.getPortDisablingFlowClass().baseCookie() + 1);
    flowsManager.removeFlow(dpid, flowClassProviderService.getTableMissIPv4FlowClass().baseCookie() + 1);
    flowsManager.removeFlow(dpid, flowClassProviderService.getTableMissFlowClass().baseCookie() + 1);
    //dhcp routing
    flowsManager.removeFlow(dpid, flowClassProviderService.getMacRoutingDhcpGotoTableFlowClass().baseCookie());
    //port blocking
    flowsManager.removeFlow(dpid, flowClassProviderService.getPortDisablingFlowClass().baseCookie());
    //dns
    flowsManager.removeFlow(dpid, flowClassProviderService.getDnsFlowClass().baseCookie());
    //multicast redirections
    flowsManager.removeFlow(dpid, flowClassProviderService.getMulticastFlowClass().baseCookie(),
                            -281474976710656L);
    //broadcast redirections
    flowsManager.removeFlow(dpid, flowClassProviderService.getBroadcastFlowClass().baseCookie(),
                            -281474976710656L);
    //app arp flows
    flowsManager.removeFlow(dpid, flowClassProviderService.getArpGotoTableFlowClass().baseCookie());
    // Broadcast ARP, like the multicast, broadcast and broadcast DHCP classes, is removed with the
    // extra constant argument, while the other classes pass only a cookie. These four are the
    // classes whose flows are built per fromPort in the redirection helpers.
    flowsManager.removeFlow(dpid, flowClassProviderService.getBroadcastArpFlowClass().baseCookie(),
                            -281474976710656L);
    //app dhcp flows
    flowsManager.removeFlow(dpid, flowClassProviderService.getBroadcastDhcpGotoTableFlowClass().baseCookie());
    flowsManager.removeFlow(dpid, flowClassProviderService.getBroadcastDhcpFlowClass().baseCookie(),
                            -281474976710656L);
    //app routing flows
    flowsManager.removeFlow(dpid, flowClassProviderService.getTableMissIPv4FlowClass().baseCookie());
    flowsManager.removeFlow(dpid, flowClassProviderService.getIp6DropFlowClass().baseCookie());
    flowsManager.removeFlow(dpid, flowClassProviderService.getTableMissFlowClass().baseCookie());
    flowsManager.removeFlow(dpid, flowClassProviderService.getDhcpFlowClass().baseCookie());
    //goto 200
    flowsManager.removeFlow(dpid, flowClassProviderService.getGotoTable200FlowClass().baseCookie());
    //table miss 200
    flowsManager.removeFlow(dpid, flowClassProviderService.getTableMiss200FlowClass().baseCookie());
    // Table-miss 200 is removed at both its base cookie and base+1, like the +1 removals at the
    // start.
    flowsManager.removeFlow(dpid, flowClassProviderService.getTableMiss200FlowClass().baseCookie() + 1);
    //changes switch lock
    flowsManager.removeFlow(dpid, flowClassProviderService.getChangesSwitchLockFlowClass().baseCookie());
    //changes port lock
    flowsManager.removeFlow(dpid, flowClassProviderService.getChangesPortLockFlowClass().baseCookie());
  }

  @Override
  public void addPortRedirectionsFlow(DataPathId dpid,
                                      BigPortNumber port,
                                      Set<BigPortNumber> ports,
                                      boolean arpToController) {
    // withoutElement is applied here and again inside each helper. The second pass finds port
    // already gone.
    addBroadcastRedirectionFlow(dpid, port, SetUtils.withoutElement(ports, port));
    addArpRedirectionFlow(dpid, port, SetUtils.withoutElement(ports, port), arpToController);
    addDhcpClientServerBroadcastFlow(dpid, port, SetUtils.withoutElement(ports, port));
  }

  @Override
  public void modifyPortRedirectionsFlow(DataPathId dpid,
                                         BigPortNumber port,
                                         Set<BigPortNumber> ports,
                                         boolean arpToController) {
    // The raw ports are passed here, because each modify helper filters out port itself.
    modifyBroadcastRedirectionFlow(dpid, port, ports);
    modifyArpRedirectionFlow(dpid, port, ports, arpToController);
    modifyDhcpClientServerBroadcastFlow(dpid, port, ports);
  }

  @Override
  public void removePortRedirectionsFlow(DataPathId dpid, BigPortNumber port, boolean arpToController) {
    // Removes the same three flow groups that addPortRedirectionsFlow adds. arpToController has to
    // equal the value used on add for the rebuilt ARP flow to carry the same flag.
    removeBroadcastRedirectionFlow(dpid, port);
    removeArpRedirectionFlow(dpid, port, arpToController);
    removeDhcpClientServerBroadcastFlow(dpid, port);
  }

  @Override
  public void removeRoutingEntryFlows(DataPathId dataPathId) {
    // Drops all MAC routing and MAC routing ARP flows at once by class cookie. removeRoutingEntry
    // instead rebuilds the flows of a single ArpEntry.
    flowsManager.removeFlow(dataPathId,
                            flowClassProviderService.getMacRoutingFlowClass().baseCookie());
    flowsManager.removeFlow(dataPathId,
                            flowClassProviderService.getMacRoutingArpFlowClass().baseCookie());
  }

  @Override
  public void addRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {
    // Each entry yields two flows: the ARP variant also takes isDirectToDevice, while the plain
    // one takes only the MAC and port.
    Flow macRoutingArpFlow = flowBuilder.createMacRoutingArpFlow(arpEntry.getMacAddress(),
                                                                 arpEntry.getPort(),
                                                                 arpEntry.isDirectToDevice());
    Flow macRoutingFlow= flowBuilder.createMacRoutingFlow(arpEntry.getMacAddress(), arpEntry.getPort());
    flowsManager.addFlow(dataPathId, macRoutingArpFlow, false);
    flowsManager.addFlow(dataPathId, macRoutingFlow, false);
  }

  @Override
  public void removeRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {
    // The flows are rebuilt from the same ArpEntry fields as in addRoutingEntry, so the entry
    // given here must carry the values used when it was added.
    Flow macRoutingArpFlow = flowBuilder.createMacRoutingArpFlow(arpEntry.getMacAddress(),
                                                                 arpEntry.getPort(),
                                                                 arpEntry.isDirectToDevice());
    Flow macRoutingFlow= flowBuilder.createMacRoutingFlow(arpEntry.getMacAddress(), arpEntry.getPort());
    flowsManager.removeFlow(dataPathId, macRoutingArpFlow);
    flowsManager.removeFlow(dataPathId, macRoutingFlow);
  }

  @Override
  public void modifyRoutingEntry(DataPathId dataPathId, ArpEntry oldArpEntry, ArpEntry newArpEntry) {
    // Remove runs before add. If the old and new entries yield identical flows, adding first and
    // then removing would drop the flow just added.
    removeRoutingEntry(dataPathId, oldArpEntry);
    addRoutingEntry(dataPathId, newArpEntry);
  }

  @Override
  public boolean isReady(DataPathId dataPathId) {
    // Reports ready for every switch without checking any state.
    return true;
  }
}
