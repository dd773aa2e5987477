/*
 * Translates high-level network requests and application events into OpenFlow rules on the
 * switches. Each per-switch operation asks FlowManagersProvider for the manager that owns the
 * given datapath id and passes the call to it. Wholesale operations loop over every datapath
 * ControllerService currently reports. Spring events drive the rest: tree changes and port changes
 * rebuild the broadcast redirection flows, port changes also block or unblock ports, and ARP
 * events keep routing entries in step. The running flag is the only mutable field, and broadcast
 * refreshes are serialized on the instance monitor.
 */
package com.beltalio.spear.businesslogic.flow.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.arp.model.ArpEntry;
import com.beltalio.spear.businesslogic.flow.api.FlowService;
import com.beltalio.spear.businesslogic.flow.manager.FlowManagersProvider;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.businesslogic.trees.api.TreesService;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.domain.event.ArpEvent;
import com.beltalio.spear.domain.event.SwitchPortsChangedEvent;
import com.beltalio.spear.domain.event.TreesChangedEvent;
import com.beltalio.spear.domain.model.IpAddressGroup;
import com.beltalio.spear.domain.model.PortStatus;
import com.beltalio.spear.utils.SetUtils;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * The implementation of flow service.
 */
@Service
public class FlowServiceImpl implements FlowService {

    /**
     * Set by start only after initializeSwitches returns, and cleared by stop only after all three
     * teardown loops have run, so repeated start or stop calls do nothing.
     */
    private boolean running = false;
    private final ControllerService controllerService;
    private final FlowManagersProvider flowManagersProvider;
    private final TopologyService topologyService;
    private final RoutersRepository routersRepository;
    private final SettingsService settingsService;
    private final TreesService treesService;

    /**
     * All collaborators arrive through constructor injection and are kept in final fields.
     */
    @Autowired
    public FlowServiceImpl(ControllerService controllerService, FlowManagersProvider flowManagersProvider, TopologyService topologyService,
                           RoutersRepository routersRepository, SettingsService settingsService, TreesService treesService) {
        this.controllerService = controllerService;
        this.flowManagersProvider = flowManagersProvider;
        this.topologyService = topologyService;
        this.routersRepository = routersRepository;
        this.settingsService = settingsService;
        this.treesService = treesService;
    }

    /**
     * Lets container shutdown remove the installed flows; if start was never called, stop finds
     * running false and does nothing.
     */
    @PreDestroy
    private void preDestroy() {
        stop();
    }

    /*-------------------------------------------------------------- High level operations ---------------------------------------------------------------------*/

    @Override
    public void initializeSwitch(DataPathId dataPathId, boolean dnsToController) {
        // The two settings checks are independent, so a switch can get the hard lock flow even
        // when the network is not active. The refresh afterwards passes null, which rebuilds
        // broadcast flows on every switch, not only on the one being initialized.
        if (settingsService.getNetworkSettings().isActive()) {
            flowManagersProvider.getFlowManager(dataPathId).initializeSwitch(dataPathId, dnsToController);
        }
        if (settingsService.getNetworkSettings().isBlockTraffic()) {
            flowManagersProvider.getFlowManager(dataPathId).addHardLockFlow(dataPathId);
        }
        refreshBroadcastFlows(null);
    }

    /**
     * Used by stop for each datapath to put the switch back into its pre-controller state before
     * routing and port-disabling flows are cleared.
     */
    @Override
    public void restoreSwitchState(DataPathId dataPathId) {
        flowManagersProvider.getFlowManager(dataPathId).restoreSwitchState(dataPathId);
    }

    /**
     * Same delegation as the other lock methods, plus a notification-level log entry with code
     * FS01 naming the switch.
     */
    @Override
    public void addChangesSwitchLockFlow(DataPathId dpid) {
        flowManagersProvider.getFlowManager(dpid).addChangesSwitchLockFlow(dpid);
        LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, LogHelper.LogCode.FS01, "Block traffic when switch changes {}: ON", dpid);
    }

    @Override
    public void removeChangesSwitchLockFlow(DataPathId dpid) {
        flowManagersProvider.getFlowManager(dpid).removeChangesSwitchLockFlow(dpid);
        LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, LogHelper.LogCode.FS02, "Block traffic when switch changes {}: OFF", dpid);
    }

    /**
     * Port-scoped version of the changes lock; only the given port of that switch is affected.
     */
    @Override
    public void addChangesPortLockFlow(DataPathId dpid, BigPortNumber port) {
        flowManagersProvider.getFlowManager(dpid).addChangesPortLockFlow(dpid, port);
    }

    @Override
    public void removeChangesPortLockFlow(DataPathId dpid, BigPortNumber port) {
        flowManagersProvider.getFlowManager(dpid).removeChangesPortLockFlow(dpid, port);
    }

    @Override
    public void addHardLockFlow(DataPathId dpid) {
        flowManagersProvider.getFlowManager(dpid).addHardLockFlow(dpid);
    }

    @Override
    public void removeHardLockFlow(DataPathId dpid) {
        flowManagersProvider.getFlowManager(dpid).removeHardLockFlow(dpid);
    }

    /**
     * The upgrade lock has a switch-wide and a single-port add, but only a switch-wide remove.
     */
    @Override
    public void addUpgradeLockFlow(DataPathId dpid) {
        flowManagersProvider.getFlowManager(dpid).addUpgradeLockFlow(dpid);
    }

    @Override
    public void addUpgradeLockFlow(DataPathId dpid, BigPortNumber port) {
        flowManagersProvider.getFlowManager(dpid).addUpgradeLockFlow(dpid, port);
    }

    @Override
    public void removeUpgradeLockFlow(DataPathId dpid) {
        flowManagersProvider.getFlowManager(dpid).removeUpgradeLockFlow(dpid);
    }

    /**
     * The isolation flow is installed only on the named switch; the plural form below covers every
     * switch.
     */
    @Override
    public void addHostsIsolationFlow(DataPathId dpid, IpAddressGroup firstGroup, IpAddressGroup secondGroup) {
        flowManagersProvider.getFlowManager(dpid).addHostsIsolationFlow(dpid, firstGroup, secondGroup);
    }

    @Override
    public void removeHostsIsolationFlow(DataPathId dpid, IpAddressGroup firstGroup, IpAddressGroup secondGroup) {
        flowManagersProvider.getFlowManager(dpid).removeHostsIsolationFlow(dpid, firstGroup, secondGroup);
    }

    /**
     * Only datapaths the controller reports at the moment of the call receive the isolation flow,
     * and the same two groups are applied to each of them.
     */
    @Override
    public void addHostsIsolationFlows(IpAddressGroup firstGroup, IpAddressGroup secondGroup) {
        controllerService
                .getAllDataPathInfo()
                .stream()
                .map(DataPathInfo::dpid)
                .forEach(dpid -> addHostsIsolationFlow(dpid, firstGroup, secondGroup));
    }

    /**
     * Mirrors addHostsIsolationFlows; it needs the same pair of groups that was used when the
     * flows were added.
     */
    @Override
    public void removeHostsIsolationFlows(IpAddressGroup firstGroup, IpAddressGroup secondGroup) {
        controllerService
                .getAllDataPathInfo()
                .stream()
                .map(DataPathInfo::dpid)
                .forEach(dpid -> removeHostsIsolationFlow(dpid, firstGroup, secondGroup));
    }

    @Override
    public void addConnectionTestFlow(DataPathId dpid, IpAddress ipAddress) {
        flowManagersProvider.getFlowManager(dpid).addConnectionTestFlow(dpid, ipAddress);
    }

    @Override
    public void removeConnectionTestFlow(DataPathId dpid, IpAddress ipAddress) {
        flowManagersProvider.getFlowManager(dpid).removeConnectionTestFlow(dpid, ipAddress);
    }

    /**
     * refreshBroadcastFlows calls this with arpToController true for host-facing ports and false
     * for tree ports.
     */
    @Override
    public void addPortRedirectionsFlow(DataPathId dpid, BigPortNumber port, Set<BigPortNumber> ports, boolean arpToController) {
        flowManagersProvider.getFlowManager(dpid).addPortRedirectionsFlow(dpid, port, ports, arpToController);
    }

    @Override
    public void modifyPortRedirectionsFlow(DataPathId dpid, BigPortNumber port, Set<BigPortNumber> ports, boolean arpToController) {
        flowManagersProvider.getFlowManager(dpid).modifyPortRedirectionsFlow(dpid, port, ports, arpToController);
    }

    /**
     * The port alone identifies the redirection to drop; the target set is not needed.
     */
    @Override
    public void removePortRedirectionsFlow(DataPathId dpid, BigPortNumber port, boolean arpToController) {
        flowManagersProvider.getFlowManager(dpid).removePortRedirectionsFlow(dpid, port, arpToController);
    }

    /**
     * Clears every redirection flow on the switch; refreshBroadcastFlows calls it before re-adding
     * a fresh set.
     */
    @Override
    public void removePortRedirectionsFlows(DataPathId dpid) {
        flowManagersProvider.getFlowManager(dpid).removePortRedirectionsFlows(dpid);
    }

    /**
     * Called by stop for each datapath to clear routing entries installed from ARP events.
     */
    @Override
    public void removeRoutingEntryFlows(DataPathId dataPathId) {
        flowManagersProvider.getFlowManager(dataPathId).removeRoutingEntryFlows(dataPathId);
    }


    @Override
    public void addRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {
        flowManagersProvider.getFlowManager(dataPathId).addRoutingEntry(dataPathId, arpEntry);
    }


    @Override
    public void removeRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {
        flowManagersProvider.getFlowManager(dataPathId).removeRoutingEntry(dataPathId, arpEntry);
    }

    /**
     * Old entry first, new entry second; handleArpEvent passes them in this order for MODIFIED
     * events.
     */
    @Override
    public void modifyRoutingEntry(DataPathId dataPathId, ArpEntry oldArpEntry, ArpEntry newArpEntry) {
        flowManagersProvider.getFlowManager(dataPathId).modifyRoutingEntry(dataPathId, oldArpEntry, newArpEntry);
    }

    @Override
    public void removePortDisablingFlows(DataPathId dataPathId) {
        flowManagersProvider.getFlowManager(dataPathId).removePortDisablingFlows(dataPathId);
    }

    /**
     * The manager is chosen by the switch inside the connection point, and the router MAC is
     * passed on so the block can target traffic toward that router.
     */
    @Override
    public void addFlowsBlockingPortToRouter(ConnectionPoint connectionPoint, MacAddress routerMacAddress) {
        flowManagersProvider.getFlowManager(connectionPoint.getDpid()).addFlowsBlockingPortToRouter(connectionPoint, routerMacAddress);
    }

    @Override
    public void removeFlowsBlockingPort(ConnectionPoint connectionPoint) {
        flowManagersProvider.getFlowManager(connectionPoint.getDpid()).removeFlowsBlockingPort(connectionPoint);
    }

    /**
     * Used for ports whose status asks for total blocking; the port is shut down completely, with
     * no router MAC involved.
     */
    @Override
    public void addFlowDisablingConnectionPoint(ConnectionPoint connectionPoint) {
        flowManagersProvider.getFlowManager(connectionPoint.getDpid()).addFlowDisablingConnectionPoint(connectionPoint);
    }

    /**
     * hardTimeoutSec is passed through unchanged, so the block ends on the switch after that many
     * seconds without a matching remove call.
     */
    @Override
    public void addTemporarilyPortBlockForDnsFlow(ConnectionPoint connectionPoint, int hardTimeoutSec) {
        flowManagersProvider.getFlowManager(connectionPoint.getDpid()).addTemporarilyPortBlockForDnsFlow(connectionPoint, hardTimeoutSec);
    }

    @Override
    public void addTemporarilyPortBlockForDhcpFlow(ConnectionPoint connectionPoint, int hardTimeoutSec) {
        flowManagersProvider.getFlowManager(connectionPoint.getDpid()).addTemporarilyPortBlockForDhcpFlow(connectionPoint, hardTimeoutSec);
    }

    @Override
    public void addTemporarilyPortBlockForArpFlow(ConnectionPoint connectionPoint, int hardTimeoutSec) {
        flowManagersProvider.getFlowManager(connectionPoint.getDpid()).addTemporarilyPortBlockForArpFlow(connectionPoint, hardTimeoutSec);
    }

    @Override
    public void addDnsFromServerFlow(DataPathId dataPathId) {
        flowManagersProvider.getFlowManager(dataPathId).addDnsFromServerFlow(dataPathId);
    }

    @Override
    public void refreshDnsFromServerFlow(DataPathId dataPathId) {
        flowManagersProvider.getFlowManager(dataPathId).refreshDnsFromServerFlow(dataPathId);
    }

    @Override
    public void removeDnsFromServerFlow(DataPathId dataPathId) {
        flowManagersProvider.getFlowManager(dataPathId).removeDnsFromServerFlow(dataPathId);
    }

    @Override
    public void addDnsFlow(DataPathId dataPathId) {
        flowManagersProvider.getFlowManager(dataPathId).addDnsFlow(dataPathId);
    }

    @Override
    public void refreshDnsFlow(DataPathId dataPathId) {
        flowManagersProvider.getFlowManager(dataPathId).refreshDnsFlow(dataPathId);
    }

    @Override
    public void removeDnsFlow(DataPathId dataPathId) {
        flowManagersProvider.getFlowManager(dataPathId).removeDnsFlow(dataPathId);
    }


    /*----------------------------------------------------------------- Wholesale operations ------------------------------------------------------------------*/

    @Override
    public void start() {
        // If initializeSwitches throws, running stays false, so a later start call tries the whole
        // initialization again.
        if (!running) {
            initializeSwitches();
            running = true;
        }
    }

    @Override
    public void stop() {
        // Teardown order: restore every switch's state, then drop routing-entry flows, then drop
        // port-disabling flows. Each step makes its own pass over the current datapaths.
        if (running) {
            removeAllFlows();
            removeRoutingFlows();
            removePortDisablingFlows();
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void initializeSwitches() {
        // The DNS-to-controller setting is read once, so every switch in this pass gets the same
        // value even if the setting changes midway.
        boolean copyDnsToController = settingsService.getSpearSettings().isDnsToControllerActive();
        // Each initializeSwitch call ends with a full broadcast refresh, so N connected switches
        // cause N refreshes in one pass.
        for (DataPathInfo dpi : controllerService.getAllDataPathInfo()) {
            initializeSwitch(dpi.dpid(), copyDnsToController);
        }
    }

    @Override
    public boolean isReady(DataPathId dataPathId) {
        //@TODO implement isReady
        return false;
    }

    /*------------------------------------------------------------------------ Internal methods ---------------------------------------------------------------------*/

    private void removePortDisablingFlows() {
        // Loops over all current datapaths; called only from stop.
        for (DataPathInfo dpi : controllerService.getAllDataPathInfo()) {
            removePortDisablingFlows(dpi.dpid());
        }
    }

    private void removeRoutingFlows() {
        // Loops over all current datapaths; called only from stop.
        for (DataPathInfo dpi : controllerService.getAllDataPathInfo()) {
            removeRoutingEntryFlows(dpi.dpid());
        }
    }

    private void removeAllFlows() {
        // Loops over all current datapaths; called only from stop, and first in its sequence.
        for (DataPathInfo dpi : controllerService.getAllDataPathInfo()) {
            restoreSwitchState(dpi.dpid());
        }
    }

    /**
     * Tree state changed.
     * We have to refresh flows for broadcast frames.
     *
     * @param treesChangedEvent TreesChangedEvent
     */
    @EventListener
    public void treeChanges(TreesChangedEvent treesChangedEvent) {
        // The event content is not used; null makes the refresh cover every switch.
        refreshBroadcastFlows(null);
    }

    /**
     * Set broadcasting flows.
     * For every switch it removes port redirecting flows and creates new ones.
     * If a DPID is given, that switch is skipped; if not provided, all switches are counted.
     */

    @Override
    public void refreshBroadcastFlows(DataPathId dpid) {
        // Serializes refreshes from events and switch initialization, so one switch's
        // remove-then-add sequence cannot interleave with another refresh.
        synchronized (this) {
            // An exception ends the pass at the switch where it occurs; switches later in
            // iteration order keep their previous flows until the next refresh.
            try {
                // When no main tree is set, id 0L is sent to treesService instead of a tree id.
                TreeEntity treeEntity = settingsService.getNetworkSettings().getMainTree();
                Set<ConnectionPoint> treeConnectionPoints = treesService.getTreeConnectionPoints(treeEntity == null ? 0L : treeEntity.getId().longValue());

                Set<ConnectionPoint> nosdnedgesActiveConnectionPoints = topologyService.getNosdnedgesActiveConnectionPoints();
                Set<ConnectionPoint> routersActiveConnectionPoints = topologyService.getRoutersActiveConnectionPoints();

                // A connection point counts as a tree point if it is in the main tree, or is an
                // active non-SDN edge or router attachment point.
                treeConnectionPoints.addAll(nosdnedgesActiveConnectionPoints);
                treeConnectionPoints.addAll(routersActiveConnectionPoints);

                // Each switch's ports are sorted into tree ports and host ports, and the switch's
                // redirection flows are rebuilt from that split.
                topologyService.getSwitches().forEach(sw ->

                {
                    // skip, if we provide dpid as a parameter and we've reached it
                    if (dpid != null && sw.getDataPathId().equals(dpid)) {
                        // Returning from the lambda skips only this switch; forEach moves on to
                        // the next one.
                        return;
                    }

                    // Both are sets, so a port that shows up in more than one of the three sources
                    // below is recorded once.
                    Set<BigPortNumber> treePorts = new HashSet<>();
                    Set<BigPortNumber> hostPorts = new HashSet<>();

                    // Classification rule: a port whose connection point topologyService knows
                    // becomes a tree port only if it is in the combined tree set, and is dropped
                    // otherwise; an unknown connection point makes it a host port. Example: port 1
                    // known and in the tree, port 2 known but not in it, port 3 unknown gives tree
                    // {1}, host {3}, and port 2 gets no flow and is no target.
                    sw.getForwardingPorts().forEach(port -> {
                        ConnectionPoint cp = new ConnectionPoint(sw.getDataPathId(), port.getNumber());
                        if (topologyService.hasConnectionPoint(cp)) {
                            if (treeConnectionPoints.contains(cp)) {
                                treePorts.add(port.getNumber());
                            }
                        } else {
                            hostPorts.add(port.getNumber());
                        }
                    });

                    // Disabled ports are sorted by the same rule, so they still take part in
                    // broadcast redirection.
                    sw.getDisabledPorts().forEach(port -> {
                        ConnectionPoint cp = new ConnectionPoint(sw.getDataPathId(), port.getNumber());
                        if (topologyService.hasConnectionPoint(cp)) {
                            if (treeConnectionPoints.contains(cp)) {
                                treePorts.add(port.getNumber());
                            }
                        } else {
                            hostPorts.add(port.getNumber());
                        }
                    });

                    // The topology's own port list is a third source; its entries expose
                    // getPortNumber instead of getNumber, but the rule is the same.
                    topologyService.getSwitchPorts(sw.getDataPathId()).forEach(port -> {
                        ConnectionPoint cp = new ConnectionPoint(sw.getDataPathId(), port.getPortNumber());
                        if (topologyService.hasConnectionPoint(cp)) {
                            if (treeConnectionPoints.contains(cp)) {
                                treePorts.add(port.getPortNumber());
                            }
                        } else {
                            hostPorts.add(port.getPortNumber());
                        }
                    });

                    // The union of tree and host ports is the candidate set of broadcast targets
                    // for this switch.
                    Set<BigPortNumber> allPorts = new HashSet<>();
                    allPorts.addAll(treePorts);
                    allPorts.addAll(hostPorts);
                    // Secondary router and edge points of this switch are removed, so they are left
                    // out as targets but can still get their own flow below if sorted as host or
                    // tree ports.
                    topologyService.getRoutersSecondaryConnectionPoints().stream().filter(cp -> cp.getDpid().equals(sw.getDataPathId())).forEach(cp -> allPorts.remove(cp.getPort()));
                    // Same filtering as the line above, applied to non-SDN edge secondary points
                    // on this switch.
                    topologyService.getNosdnedgesSecondaryConnectionPoints().stream().filter(cp -> cp.getDpid().equals(sw.getDataPathId())).forEach(cp -> allPorts.remove(cp.getPort()));

                    // REFRESH PORTS FLOW
                    removePortRedirectionsFlows(sw.getDataPathId());

                    // Host ports get their flows with ARP sent to the controller and tree ports
                    // without it. Each flow's target set comes from SetUtils.withoutElement
                    // applied to allPorts and the ingress port. Example: allPorts {1,3}, host {3},
                    // tree {1} gives flows for port 3 (ARP true) and port 1 (ARP false).
                    hostPorts.forEach(port -> addPortRedirectionsFlow(sw.getDataPathId(), port, SetUtils.withoutElement(allPorts, port), true));
                    treePorts.forEach(port -> addPortRedirectionsFlow(sw.getDataPathId(), port, SetUtils.withoutElement(allPorts, port), false));

                    // Every entry is prefixed with ", ", so the logged list starts with a comma,
                    // and the order follows HashSet iteration.
                    StringBuilder hostPortDebug = new StringBuilder();
                    hostPorts.forEach(bpn -> hostPortDebug.append(", " + bpn.toLong()));
                    StringBuilder treePortDebug = new StringBuilder();
                    treePorts.forEach(bpn -> treePortDebug.append(", " + bpn.toLong()));
                    LogHelper.log("**** {}: H: {} T: {}", sw.getDataPathId(), hostPortDebug.toString(), treePortDebug.toString());
                }
                );
            } catch (Exception e) {
                // The exception is only logged at debug level with code FSX03 and not rethrown, so
                // callers such as event listeners and initializeSwitch carry on normally.
                LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.FSX03, "FlowService exception {}", e);
            }
        }
    }

    @EventListener
    public void handleSwitchPortsChangedEvent(SwitchPortsChangedEvent switchPortsChangedEvent) {

        // The switch from the event is used only for the block and unblock flows; the broadcast
        // refresh below covers all switches.
        DataPathId dpid = switchPortsChangedEvent.getDpid();
        // Broadcast flows are rebuilt for all switches, including the changed one.
        this.refreshBroadcastFlows(null);

        // Old and new statuses are compared with SetUtils.difference, so which ports count as
        // added or removed depends on how PortStatus defines equality.
        Set<PortStatus> newPortsStatus = switchPortsChangedEvent.getNewPorts();
        Set<PortStatus> oldPortsStatus = switchPortsChangedEvent.getOldPorts();

        // Only DISABLED port changes add or remove blocking flows; every other type leads only to
        // the broadcast refresh above.
        switch (switchPortsChangedEvent.getPortsType()) {
            case DISABLED:
                // Removed ports - unblock them
                for (PortStatus portStatus : SetUtils.difference(oldPortsStatus, newPortsStatus)) {
                    // A status present in the old set but not in the new one is treated as
                    // unblocked, and its blocking flows are removed.
                    BigPortNumber port = portStatus.getNumber();
                    ConnectionPoint connectionPoint = new ConnectionPoint(dpid, port);

                    removeFlowsBlockingPort(connectionPoint);
                }
                //Added ports - block them
                for (PortStatus portStatus : SetUtils.difference(newPortsStatus, oldPortsStatus)) {
                    // A status present in the new set but not in the old one is treated as newly
                    // blocked.
                    BigPortNumber port = portStatus.getNumber();
                    ConnectionPoint connectionPoint = new ConnectionPoint(dpid, port);

                    /* Block port flow. We have 2 cases:
                        * total blocking - completely shutdown the port.
                        * connection point is to router - block the port towards the router.
                    */
                    if (portStatus.isTotalBlocking()) {
                        // Total blocking is checked first, so a port flagged both ways gets only
                        // the disabling flow; a port with neither flag gets no flow.
                        addFlowDisablingConnectionPoint(connectionPoint);
                    } else if (portStatus.isToRouter()) {
                        // The router attached at this connection point supplies the MAC address
                        // that limits the block to traffic toward it.
                        Router router = routersRepository.getRouterByConnectionPoint(connectionPoint);
                        addFlowsBlockingPortToRouter(new ConnectionPoint(dpid, port), router.getMacAddress());
                    }
                }
                break;
            default:
                break;
        }
    }

    @EventListener
    public void handleArpEvent(ArpEvent arpEvent) {
        // Each ARP change becomes a routing-entry change on the switch named in the event; a type
        // without a case here falls through the switch and does nothing.
        switch (arpEvent.getArpEventType()) {
            case ADDED:
                addRoutingEntry(arpEvent.getDpid(), arpEvent.getArpEntry());
                break;
            case REMOVED:
                removeRoutingEntry(arpEvent.getDpid(), arpEvent.getArpEntry());
                break;
            case MODIFIED:
                // getOldEntry supplies the entry being replaced and getArpEntry its replacement,
                // in the order modifyRoutingEntry expects.
                modifyRoutingEntry(arpEvent.getDpid(), arpEvent.getOldEntry(), arpEvent.getArpEntry());
                break;
        }
    }
}
