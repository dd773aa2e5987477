/*
 * Serves the dashboard REST endpoint under one path. A GET collects counts, flags, rates and load
 * figures into one JSON object nested under "item", and a PUT resets chosen counters by an action
 * name. Each value comes from a private helper or a direct call on a service, repository or
 * database query held in fields inherited from BaseResource. Every value is computed again on each
 * request, and nothing is cached here. The PUT clears the counters that the GET reports, such as
 * topo_changes_counter and the blocked DNS and DHCP packet counters.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.topology.model.Nosdnedge;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.QAction;
import com.beltalio.spear.domain.entity.QLinkEntity;
import com.beltalio.spear.domain.entity.QLogEntry;
import com.beltalio.spear.domain.entity.QSwitchEntity;
import com.beltalio.spear.domain.entity.QTreeEntity;
import com.beltalio.spear.domain.entity.QTrigger;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.domain.entity.Trigger;
import com.beltalio.spear.domain.entity.enums.ActionType;
import com.beltalio.spear.domain.entity.enums.LogEntryType;
import com.beltalio.spear.domain.entity.enums.PacketType;
import com.beltalio.spear.domain.entity.enums.TriggerType;
import com.beltalio.spear.utils.datetime.DateUtil;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.utils.packetcounter.PacketCounter;

import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Both handlers share this path and are told apart only by HTTP method, so a new handler here
 * needs a distinct method or sub-path.
 */
@Path("sc/api/1/dashboard")
public class DashboardResource extends BaseResource {

    /**
     * Builds the full dashboard on each call, running several database count queries plus full
     * loads of every trigger and action, so the cost grows with the number of stored elements.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDashboardData() {

        ObjectNode root = NodeBuilder.createNode();
        // Every value is placed under the "item" object rather than at the top level, so clients
        // read root.item.<key>.
        ObjectNode itemNode = root.putObject("item");

        NodeBuilder.put(itemNode, "actions_active", getActiveActionsCount());
        NodeBuilder.put(itemNode, "actions_all", getActionsCount());
        NodeBuilder.put(itemNode, "actions_disabled_after_topology_changes", getDisabledActionsAfterTopologyChangesCount());
        NodeBuilder.put(itemNode, "actions_enabled", getEnabledActionsCount());
        NodeBuilder.put(itemNode, "actions_warning", getActionsWithWarningCount());
        // Feature flags are read from the current settings at request time, so a settings change
        // shows on the next GET.
        NodeBuilder.put(itemNode, "clearpass", isClearPassActive());
        NodeBuilder.put(itemNode, "dhcp_no_static_ip", isDenyStaticIpActive());
        NodeBuilder.put(itemNode, "dhcp_snooping", isDhcpSnoopingActive());
        NodeBuilder.put(itemNode, "dns_whitelist", isDnsSecurityActive());
        NodeBuilder.put(itemNode, "host_whitelisting", isHostWhitelistingActive());
        NodeBuilder.put(itemNode, "dns_shadowing", isDnsShadowingActive());
        NodeBuilder.put(itemNode, "dns_shadowing_ip", getDnsShadowingIp());

        // Each window counts log entries newer than now minus N hours, for example errors8 at
        // 14:00 counts ERROR entries after 06:00. Each helper takes its own current time, so the
        // three windows are cut at slightly different instants.
        NodeBuilder.put(itemNode, "errors1", errorsCountLastHour());
        NodeBuilder.put(itemNode, "errors8", errorsCountLast8Hours());
        NodeBuilder.put(itemNode, "errors24", errorsCountLast24Hours());
        NodeBuilder.put(itemNode, "userlogs1", userlogsCountLastHour());
        NodeBuilder.put(itemNode, "userlogs8", userlogsCountLast8Hours());
        NodeBuilder.put(itemNode, "userlogs24", userlogsCountLast24Hours());

        NodeBuilder.put(itemNode, "hosts_connected", getHostsCount());
        NodeBuilder.put(itemNode, "hosts_dhcp", getHostsWithDhcpIpCount());
        NodeBuilder.put(itemNode, "hosts_implemented", getImplementedHostsCount());
        // Derived as connected minus implemented, for example 12 connected and 9 implemented gives
        // 3.
        NodeBuilder.put(itemNode, "hosts_not_implemented", getUnimplementedHostsCount());
        NodeBuilder.put(itemNode, "hosts_static_ip", getHostsWithStaticIpCount());
        // links_all counts links stored in the database, while links_active counts links in the
        // live topology, so the two can differ.
        NodeBuilder.put(itemNode, "links_active", getActiveLinksCount());
        NodeBuilder.put(itemNode, "links_all", getLinksCount());
        NodeBuilder.put(itemNode, "max_host_count", getMaxHostsCount());
        NodeBuilder.put(itemNode, "max_host_count_per_port", getMaxHostsCountPerPort());
        NodeBuilder.put(itemNode, "routers_active", getActiveRoutersCount());
        NodeBuilder.put(itemNode, "routers_all", getRoutersCount());
        NodeBuilder.put(itemNode, "nosdnedges_active", getActiveNosdnedgesCount());
        NodeBuilder.put(itemNode, "nosdnedges_all", getNosdnedgesCount());
        // Holds the configured main tree's name, or "AUTO" when none is set.
        NodeBuilder.put(itemNode, "selected_tree", getSelectedSpanningTreeName());
        NodeBuilder.put(itemNode, "selected_tree_modified", hadBeenSelectedSpanningTreeModified());
        NodeBuilder.put(itemNode, "switches_lock_active", areSwitchesHardLocked());
        NodeBuilder.put(itemNode, "looping_lock_active", areLoopingLocked());
        NodeBuilder.put(itemNode, "switches_active", getActiveSwitchesCount());
        NodeBuilder.put(itemNode, "switches_all", getSwitchesCount());
        NodeBuilder.put(itemNode, "switches_with_flow_errors", getSwitchesWithErrorCount());
        NodeBuilder.put(itemNode, "topo_changes_counter", getTopologyChangesCount());
        NodeBuilder.put(itemNode, "traffic_management", isTrafficManagementActive());
        NodeBuilder.put(itemNode, "triggers_active", getActiveTriggersCount());
        NodeBuilder.put(itemNode, "triggers_all", getTriggersCount());
        NodeBuilder.put(itemNode, "triggers_warning", getTriggersWithWarningCount());
        // Taken straight from the trees service, unlike trees_all, which is a database count.
        NodeBuilder.put(itemNode, "trees_modified", treesService.getModifiedTreesCount());
        NodeBuilder.put(itemNode, "trees_all", getTreesCount());

        NodeBuilder.put(itemNode, "remote_access_ssh_connected", isRemoteAccessSSHConnected());
        NodeBuilder.put(itemNode, "remote_access_ssh_last_error", sshTunnelService.getLastErrorSSH());
        NodeBuilder.put(itemNode, "remote_access_www_connected", isRemoteAccessWWWConnected());
        NodeBuilder.put(itemNode, "remote_access_www_last_error", sshTunnelService.getLastErrorWWW());

        // Per-second rates per packet type, followed by the matching per-minute values for the
        // same types, with ALL covering the aggregate.
        NodeBuilder.put(itemNode, "packet_counter_arp", systemInfoService.getPacketCountPerSec(PacketType.ARP));
        NodeBuilder.put(itemNode, "packet_counter_dhcp", systemInfoService.getPacketCountPerSec(PacketType.DHCP));
        NodeBuilder.put(itemNode, "packet_counter_icmp", systemInfoService.getPacketCountPerSec(PacketType.ICMP));
        NodeBuilder.put(itemNode, "packet_counter_dns", systemInfoService.getPacketCountPerSec(PacketType.DNS));
        NodeBuilder.put(itemNode, "packet_counter_other", systemInfoService.getPacketCountPerSec(PacketType.OTHER));
        NodeBuilder.put(itemNode, "packet_counter_all", systemInfoService.getPacketCountPerSec(PacketType.ALL));

        NodeBuilder.put(itemNode, "packet_counter_arp_per_min", systemInfoService.getPacketCountPerMin(PacketType.ARP));
        NodeBuilder.put(itemNode, "packet_counter_dhcp_per_min", systemInfoService.getPacketCountPerMin(PacketType.DHCP));
        NodeBuilder.put(itemNode, "packet_counter_icmp_per_min", systemInfoService.getPacketCountPerMin(PacketType.ICMP));
        NodeBuilder.put(itemNode, "packet_counter_dns_per_min", systemInfoService.getPacketCountPerMin(PacketType.DNS));
        NodeBuilder.put(itemNode, "packet_counter_other_per_min", systemInfoService.getPacketCountPerMin(PacketType.OTHER));
        NodeBuilder.put(itemNode, "packet_counter_all_per_min", systemInfoService.getPacketCountPerMin(PacketType.ALL));

        NodeBuilder.put(itemNode, "load", systemInfoService.getLoad());
        NodeBuilder.put(itemNode, "cpu_usage", systemInfoService.getCPUUsage());
        NodeBuilder.put(itemNode, "ram_usage", systemInfoService.getRAMUsage());
        // These blocked-packet totals are static counters on PacketCounter, so they are shared
        // process-wide and are cleared by the matching PUT actions.
        NodeBuilder.put(itemNode, "packet_counter_dns_blocked", PacketCounter.getBlockedDnsPacketCount());
        NodeBuilder.put(itemNode, "packet_counter_dhcp_blocked", PacketCounter.getBlockedDhcpPacketCount());
        NodeBuilder.put(itemNode, "dns_shadowing_buffer_usage", packetTransmitterService.getCurrentUsageOfTheDnsShadowingSessionsBufferInPercent());

        // The settings object is fetched again for each of the three flags rather than once.
        NodeBuilder.put(itemNode, "storm_arp_blocker_active", settingsService.getSpearSettings().isStormArpBlockerActive());
        NodeBuilder.put(itemNode, "storm_dns_blocker_active", settingsService.getSpearSettings().isStormDnsBlockerActive());
        NodeBuilder.put(itemNode, "storm_dhcp_blocker_active", settingsService.getSpearSettings().isStormDhcpBlockerActive());
        NodeBuilder.put(itemNode, "storm_arp_blocker_counter", deviceInfoSwitchPortsInfoUpdater.getAllStormArpBlockerCounters());
        NodeBuilder.put(itemNode, "storm_dns_blocker_counter", deviceInfoSwitchPortsInfoUpdater.getAllStormDnsBlockerCounters());
        NodeBuilder.put(itemNode, "storm_dhcp_blocker_counter", deviceInfoSwitchPortsInfoUpdater.getAllStormDhcpBlockerCounters());


        // Counts only threads whose state is RUNNABLE in the snapshot from getAllStackTraces, not
        // all live threads. For example, 40 live threads with 6 runnable yields 6.
        int nbRunning = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getState()==Thread.State.RUNNABLE) {
                nbRunning++;
            }
        }
        NodeBuilder.put(itemNode, "thread_count_current", nbRunning);

        // The tree is serialized to a JSON string and wrapped by the inherited ok() builder.
        return ok(root.toString()).build();
    }


    /**
     * Expects a JSON body with an "action" string naming which counter to reset.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response resetTopoChangesCounters(String request) {

        ObjectNode root = NodeParser.parse(request);
        String action = NodeParser.getString(root, "action");

        // An unknown or missing action falls through to the empty default and still gets a success
        // response.
        switch (action == null ? "" : action){
            // The current value is logged before the reset, because after
            // resetTopologyChangesCounter it would read zero. The per-element change counters in
            // the database are reset along with it.
            case "topo_changes_counter_reset":
                databaseLogger.info(String.format("Topology changes counter has been reset (was %d changes)", topologyService.getTopologyChangesCounter()));
                topologyService.resetTopologyChangesCounter();
                databaseService.resetElementsChangesCounters();
                break;
            // Clears both the static total and the per-port counters, so the dashboard total and
            // the port details start from zero together.
            case "packet_counter_blocked_dns_reset":
                PacketCounter.resetBlockedDnsPacketCount();
                deviceInfoSwitchPortsInfoUpdater.resetAllBlockedDnsPacketCounters();
                break;
            case "packet_counter_blocked_dhcp_reset":
                PacketCounter.resetBlockedDhcpPacketCount();
                deviceInfoSwitchPortsInfoUpdater.resetAllBlockedDhcpPacketCounters();
                break;
            // The combined reset covers all three storm blocker types, while the next three cases
            // each clear one type only.
            case "storm_blocker_counter_reset":
                deviceInfoSwitchPortsInfoUpdater.resetAllStormBlockerCounters();
                break;
            case "storm_arp_blocker_counter_reset":
                deviceInfoSwitchPortsInfoUpdater.resetAllStormArpBlockerCounters();
                break;
            case "storm_dns_blocker_counter_reset":
                deviceInfoSwitchPortsInfoUpdater.resetAllStormDnsBlockerCounters();
                break;
            case "storm_dhcp_blocker_counter_reset":
                deviceInfoSwitchPortsInfoUpdater.resetAllStormDhcpBlockerCounters();
                break;
            default:
        }

        // Every request, whatever its action, returns an empty success response.
        return ok().build();
    }

    /**
     * Counts all routers known to the repository, active or not.
     */
    private long getRoutersCount() {
        return routersRepository.getRouters().size();
    }


    /**
     * Asks the topology service about each router in turn, so the result is the number of
     * repository routers currently seen as active.
     */
    private long getActiveRoutersCount() {

        long counter = 0;
        // for all routers in DB: check if router is online
        for (Router router : routersRepository.getRouters()) {
            if (topologyService.isRouterActive(router)) {
                counter++;
            }
        }
        return counter;
    }

    private long getNosdnedgesCount() {
        return nosdnedgesRepository.getNosdnedges().size();
    }


    /**
     * Same pattern as the router count: one activity check per nosdnedge from the repository.
     */
    private long getActiveNosdnedgesCount() {

        long counter = 0;
        // for all nosdnedges in DB: check if nosdnedges is online
        for (Nosdnedge nosdnedge : nosdnedgesRepository.getNosdnedges()) {
            if (topologyService.isNosdnedgeActive(nosdnedge)) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Total link rows persisted in the database, independent of the live topology.
     */
    private long getLinksCount() {
        QLinkEntity qLinkEntity = QLinkEntity.linkEntity;
        return databaseService.getQuery()
                .from(qLinkEntity)
                .count();
    }

    private long getActiveLinksCount() {
        return topologyService.getAllLinks().size();
    }

    private long getTreesCount() {
        QTreeEntity qTreeEntity = QTreeEntity.treeEntity;
        return databaseService.getQuery()
                .from(qTreeEntity)
                .count();
    }

    /**
     * Switch rows in the database, compared with getActiveSwitchesCount, which counts switches in
     * the live topology.
     */
    private long getSwitchesCount() {
        QSwitchEntity qSwitchEntity = QSwitchEntity.switchEntity;
        return databaseService.getQuery()
                .from(qSwitchEntity)
                .count();
    }

    private long getActiveSwitchesCount() {
        return topologyService.getSwitches().size();
    }

    /**
     * Counts switches, not errors: a switch with 5 errors and one with 1 error together add 2.
     */
    private long getSwitchesWithErrorCount() {
        long counter = 0;
        // for all switches in network: check if switches have error and increment counter
        for (Switch s : topologyService.getSwitches()) {
            if (s.getErrorsCounter() > 0) {
                counter++;
            }
        }
        return counter;
    }

    private long getTopologyChangesCount() {
        return topologyService.getTopologyChangesCounter();
    }

    private long getHostsCount() {
        return hostsService.getConnectedHostsCount();
    }

    private long getImplementedHostsCount() {
        return hostsService.getImplementedHostsCount();
    }

    private long getMaxHostsCount() {
        return settingsService.getNetworkSettings().getHostLimit();
    }

    private long getMaxHostsCountPerPort() {
        return settingsService.getNetworkSettings().getHostLimitPerPort();
    }

    private long getHostsWithDhcpIpCount() {
        return hostsService.getHostsWithDhcpIpCount();
    }


    private long getHostsWithStaticIpCount() {
        return hostsService.getHostsWithStaticIpCount();
    }

    /**
     * Subtracts two separate service reads, so each term reflects the moment of its own call.
     */
    private long getUnimplementedHostsCount() {
        return hostsService.getConnectedHostsCount() - hostsService.getImplementedHostsCount();
    }

    /**
     * Only ERROR entries with a time strictly after the cutoff count, so an entry stamped exactly
     * one hour ago is excluded.
     */
    private long errorsCountLastHour() {

        Date dateHourAgo = DateUtil.addHours(new Date(), -1);

        QLogEntry qLogEntry = QLogEntry.logEntry;
        return databaseService.getQuery()
                .from(qLogEntry)
                .where(qLogEntry.type.eq(LogEntryType.ERROR), qLogEntry.time.gt(dateHourAgo))
                .count();
    }

    private long errorsCountLast8Hours() {

        Date date8HoursAgo = DateUtil.addHours(new Date(), -8);

        QLogEntry qLogEntry = QLogEntry.logEntry;
        return databaseService.getQuery()
                .from(qLogEntry)
                .where(qLogEntry.type.eq(LogEntryType.ERROR), qLogEntry.time.gt(date8HoursAgo))
                .count();
    }

    private long errorsCountLast24Hours() {

        Date date24HoursAgo = DateUtil.addHours(new Date(), -24);

        QLogEntry qLogEntry = QLogEntry.logEntry;
        return databaseService.getQuery()
                .from(qLogEntry)
                .where(qLogEntry.type.eq(LogEntryType.ERROR), qLogEntry.time.gt(date24HoursAgo))
                .count();
    }

    /**
     * Same window logic as the error counts, but filtered on USER entries.
     */
    private long userlogsCountLastHour() {

        Date dateHourAgo = DateUtil.addHours(new Date(), -1);

        QLogEntry qLogEntry = QLogEntry.logEntry;
        return databaseService.getQuery()
                .from(qLogEntry)
                .where(qLogEntry.type.eq(LogEntryType.USER), qLogEntry.time.gt(dateHourAgo))
                .count();
    }

    private long userlogsCountLast8Hours() {

        Date date8HoursAgo = DateUtil.addHours(new Date(), -8);

        QLogEntry qLogEntry = QLogEntry.logEntry;
        return databaseService.getQuery()
                .from(qLogEntry)
                .where(qLogEntry.type.eq(LogEntryType.USER), qLogEntry.time.gt(date8HoursAgo))
                .count();
    }

    private long userlogsCountLast24Hours() {

        Date date24HoursAgo = DateUtil.addHours(new Date(), -24);

        QLogEntry qLogEntry = QLogEntry.logEntry;
        return databaseService.getQuery()
                .from(qLogEntry)
                .where(qLogEntry.type.eq(LogEntryType.USER), qLogEntry.time.gt(date24HoursAgo))
                .count();
    }

    private long getTriggersCount() {
        QTrigger qTrigger = QTrigger.trigger;
        return databaseService.getQuery()
                .from(qTrigger)
                .count();
    }

    /**
     * Loads every trigger id and filters in memory, asking elementsService for each id's last
     * state, so the count is the ids whose last state is true.
     */
    private long getActiveTriggersCount() {
        QTrigger qTrigger = QTrigger.trigger;
        return databaseService.getQuery()
                .from(qTrigger)
                .list(qTrigger.id)
                .stream()
                .filter(elementsService::getElementLastStateSafe)
                .count();
    }

    /**
     * Loads full Trigger entities and checks only SWITCH_PORT triggers. A trigger counts once if
     * its switch is gone, or if the switch exists but its port does not. The OR short-circuits, so
     * the port check runs only for existing switches.
     */
    private long getTriggersWithWarningCount() {
        QTrigger qTrigger = QTrigger.trigger;
        long counter = 0;

        List<Trigger> triggers = databaseService.getQuery()
                .from(qTrigger)
                .list(qTrigger);
        // count switch port triggers whose switch or port no longer exists
        for (Trigger trigger : triggers) {
            if (trigger.getType().equals(TriggerType.SWITCH_PORT)) {

                DataPathId dpid = trigger.getSwitchEntity().getDpid();
                Boolean switchExist = hpAdapterService.switchExist(dpid);
                if (!switchExist || !hpAdapterService.portExist(dpid, trigger.getPortNumber())) {
                    counter++;
                }
            }
        }

        return counter;
    }

    private long getActionsCount() {
        QAction qAction = QAction.action;
        return databaseService.getQuery()
                .from(qAction)
                .count();
    }

    /**
     * Counts the stored enabled flag. This can differ from getActiveActionsCount, which uses each
     * action's last runtime state.
     */
    private long getEnabledActionsCount() {
        QAction qAction = QAction.action;
        return databaseService.getQuery()
                .from(qAction)
                .where(qAction.enabled.eq(true))
                .count();
    }

    /**
     * Same in-memory filter as the trigger count: one elementsService lookup per action id.
     */
    private long getActiveActionsCount() {
        QAction qAction = QAction.action;
        return databaseService.getQuery()
                .from(qAction)
                .list(qAction.id)
                .stream()
                .filter(elementsService::getElementLastStateSafe)
                .count();
    }

    /**
     * Only ADD_FLOW actions are checked. A missing switch counts the action once. Otherwise, its
     * flow actions are scanned, and the first FORWARD entry whose output port is missing counts it
     * once. Entries of other types are ignored.
     */
    private long getActionsWithWarningCount() {
        QAction qAction = QAction.action;
        long counter = 0;

        List<Action> actions = databaseService.getQuery()
                .from(qAction)
                .list(qAction);
        // count add-flow actions whose switch or forward output port no longer exists
        for (Action action : actions) {
            if (action.getType().equals(ActionType.ADD_FLOW)) {

                DataPathId dpid = action.getSwitchEntity().getDpid();
                Boolean switchExist = hpAdapterService.switchExist(dpid);
                if (!switchExist) {

                    counter++;

                } else {

                    for (JsonNode jsonNode : action.getFlowActions()) {

                        ObjectNode flowActionNode = ((ObjectNode) jsonNode);

                        // ForwardAction Case
                        if (NodeParser.getString(flowActionNode, "type").equals("FORWARD")) {
                            Long port = NodeParser.getLong(flowActionNode, "outputPortNumber");
                            if (switchExist) {
                                if (!hpAdapterService.portExist(dpid, port)) {
                                    counter++;
                                    // The break caps each action at one count. For example, an
                                    // action with two FORWARD entries to missing ports adds 1, not
                                    // 2.
                                    break;
                                }
                            }
                        }
                    }

                }
            }
        }

        return counter;
    }

    /**
     * Counts actions carrying a disabledByTopoChangeDate, whatever their enabled flag.
     */
    private long getDisabledActionsAfterTopologyChangesCount() {
        QAction qAction = QAction.action;
        return databaseService.getQuery()
                .from(qAction)
                .where(qAction.disabledByTopoChangeDate.isNotNull())
                .count();
    }

    private boolean isDhcpSnoopingActive() {
        return settingsService.getSpearSettings().isDhcpSnoopingActive();
    }

    private boolean isDenyStaticIpActive() {
        return settingsService.getSpearSettings().isDenyStaticIpActive();
    }

    private boolean isDnsSecurityActive() {
        return settingsService.getSpearSettings().isDnsSecurityActive();
    }

    private boolean isDnsShadowingActive() {
        return settingsService.getSpearSettings().isDnsShadowingActive();
    }

    private String getDnsShadowingIp() {
        return settingsService.getSpearSettings().getDnsShadowingIp();
    }

    private boolean isHostWhitelistingActive() {
        return settingsService.getSpearSettings().isHostWhitelistingActive();
    }

    private boolean isTrafficManagementActive() {
        return settingsService.getNetworkSettings().isActive();
    }

    private boolean isRemoteAccessSSHConnected() {
        return sshTunnelService.isSSHConnected();
    }

    private boolean isRemoteAccessWWWConnected() {
        return sshTunnelService.isWWWConnected();
    }

    /**
     * With no main tree configured, the fixed name "AUTO" is reported instead of a tree name.
     */
    private String getSelectedSpanningTreeName() {
        TreeEntity mainTree = settingsService.getNetworkSettings().getMainTree();
        if (mainTree != null) {
            return mainTree.getName();
        } else {
            return "AUTO";
        }
    }

    /**
     * Rebuilds a Topology from the stored main tree and compares its links with the live tree
     * links, so any link added or missing reports true. With no main tree configured, the result
     * is false.
     */
    private boolean hadBeenSelectedSpanningTreeModified() {
        TreeEntity mainTree = settingsService.getNetworkSettings().getMainTree();
        if (mainTree != null) {
            // create configuredTree from main configured tree
            Topology configuredTree = Topology.create(mainTree);
            // compare linkEntity sets of configured tree and actual tree
            return !configuredTree.getLinks().equals(topologyService.getAllTreeLinks());
        }
        return false;
    }

    /**
     * Both lock flags are read live from the locking service on each request.
     */
    private boolean areSwitchesHardLocked() {
        return lockingService.isHardLocked();
    }

    private boolean areLoopingLocked() {
        return lockingService.isLoopingLocked();
    }

    private boolean isClearPassActive() {
        return settingsService.getSpearSettings().isClearPassActive();
    }
}
