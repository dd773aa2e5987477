package com.beltalio.spear.businesslogic;

import com.beltalio.spear.RunningSpear;
import com.beltalio.spear.businesslogic.arp.model.ArpDatabaseChange;
import com.beltalio.spear.businesslogic.arp.model.ArpDatabaseChangeType;
import com.beltalio.spear.businesslogic.arp.model.ArpEntry;
import com.beltalio.spear.businesslogic.arp.model.ArpTable;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.springproxy.SpearSpringProxy;
import com.fasterxml.jackson.databind.JsonNode;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.ActOutput;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.match.FieldFactory;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.of.lib.msg.OfmPacketOut;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Arp;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Icmp;
import com.hp.util.pkt.IcmpTypeCode;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.IpType;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import controllerstub.MemoryControllerService;
import controllerstub.MemoryControllerService.SentPacketOut;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.beltalio.spear.RunningSpear.q;
import static com.beltalio.spear.RunningSpear.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The background network jobs, driven through the controller stand-in: topology discovery, base/broadcast
 * flows, the flow synchronizer, the ARP (MAC routing) database, packet buffering, host tracking, port
 * statistics, storm blockers and DNS-to-controller flows. Switches A-B are linked A3-B3.
 */
public class NetworkJobsTest {
    private static final ProtocolVersion PV = ProtocolVersion.V_1_3;
    private static final DataPathId A = DataPathId.valueOf("00:00:00:00:00:00:0e:01");
    private static final DataPathId B = DataPathId.valueOf("00:00:00:00:00:00:0e:02");
    private static final long CONTROLLER = Port.CONTROLLER.toLong();
    private static MemoryControllerService controller;
    private static DatabaseService db;

    @BeforeClass
    public static void network() throws Exception {
        controller = RunningSpear.get().controller();
        db = SpearSpringProxy.getBean(DatabaseService.class);
        controller.addSwitch(A, Arrays.asList(1L, 2L, 3L), "switch");
        controller.addSwitch(B, Arrays.asList(1L, 2L, 3L), "switch");
        RunningSpear.get().links().addLink(A, 3, B, 3);
    }

    @Test
    public void discoveredSwitchesAndLinksAreStoredAndShownInactiveWhenGone() throws Exception {
        DataPathId c = DataPathId.valueOf("00:00:00:00:00:00:0e:03");
        DataPathId d = DataPathId.valueOf("00:00:00:00:00:00:0e:04");
        controller.addSwitch(c, Arrays.asList(1L, 2L), "switch");
        controller.addSwitch(d, Arrays.asList(1L, 2L), "switch");
        RunningSpear.get().links().addLink(c, 2, d, 2);
        waitFor("switches and link in the API", () -> {
            JsonNode switches = items("sc/api/1/switches");
            JsonNode link = link(c, d);
            return item(switches, "dpid", c.toString()) != null && item(switches, "dpid", d.toString()) != null
                    && link != null && link.path("active").asInt() == 1;
        });
        long linkId = link(c, d).path("id").asLong();

        RunningSpear.get().links().removeLink(c, 2, d, 2);
        waitFor("link inactive", () -> link(c, d).path("active").asInt() == 0);
        controller.removeSwitch(d);
        controller.removeSwitch(c);
        waitFor("switches inactive", () -> item(items("sc/api/1/switches"), "dpid", d.toString()).path("active").asInt() == 0
                && item(items("sc/api/1/switches"), "dpid", c.toString()).path("active").asInt() == 0);
        RunningSpear.json("DELETE", "sc/api/1/links/" + linkId, null);
        RunningSpear.json("DELETE", "sc/api/1/switches/" + db.findSwitchByDpid(d).getId(), null);
        RunningSpear.json("DELETE", "sc/api/1/switches/" + db.findSwitchByDpid(c).getId(), null);
    }

    @Test
    public void newSwitchesGetBaseFlowsAndBroadcastsFollowTheTree() throws Exception {
        String bcast = "ETH_DST=ff:ff:ff:ff:ff:ff";
        // host ports also send ARP to the controller, the tree port does not
        waitFor("broadcast flows on A", () -> outputs(A, 100, "IN_PORT=1", bcast).equals(ports(2, 3))
                && outputs(A, 100, "IN_PORT=3", bcast).equals(ports(1, 2))
                && outputs(A, 200, "ETH_TYPE=ARP", "IN_PORT=1").equals(ports(2, 3, CONTROLLER))
                && outputs(A, 200, "ETH_TYPE=ARP", "IN_PORT=3").equals(ports(1, 2)));
        assertEquals("[GOTO_TABLE[200]]", flow(B, 100, "ETH_TYPE=ARP").getInstructions().toString());
        assertEquals(ports(), outputs(B, 100, "ETH_TYPE=IPv6"));
        assertNotNull(flow(B, 100, "ETH_TYPE=IPv6"));
    }

    @Test
    public void synchronizerPutsBackRemovedFlowsAndRemovesStrayOnes() throws Exception {
        waitFor("broadcast flow A/2", () -> outputs(A, 100, "IN_PORT=2", "ETH_DST=ff:ff:ff:ff:ff:ff").equals(ports(1, 3)));
        MBodyFlowStats kept = flow(A, 100, "IN_PORT=2", "ETH_DST=ff:ff:ff:ff:ff:ff");
        OfmMutableFlowMod delete = (OfmMutableFlowMod) MessageFactory.create(PV, MessageType.FLOW_MOD, FlowModCommand.DELETE_STRICT);
        delete.tableId(kept.getTableId()).priority(kept.getPriority()).cookie(kept.getCookie()).cookieMask(-1L).match(kept.getMatch());
        controller.sendFlowMod((OfmFlowMod) delete.toImmutable(), A);
        assertNull(flow(A, 100, "IN_PORT=2", "ETH_DST=ff:ff:ff:ff:ff:ff"));

        MacAddress nobody = MacAddress.valueOf("02:0e:00:00:00:77");
        Match match = (Match) com.hp.of.lib.match.MatchFactory.createMatch(PV)
                .addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_DST, nobody)).toImmutable();
        for (long cookie : new long[] {kept.getCookie() | 0x77L, 0x1234L}) {   // a program class cookie, a foreign one
            OfmMutableFlowMod add = (OfmMutableFlowMod) MessageFactory.create(PV, MessageType.FLOW_MOD, FlowModCommand.ADD);
            add.tableId(TableId.valueOf(100)).priority(cookie == 0x1234L ? 100 : 101).cookie(cookie).match(match);
            controller.sendFlowMod((OfmFlowMod) add.toImmutable(), A);
        }
        waitFor("flow put back, stray removed", () -> flow(A, 100, "IN_PORT=2", "ETH_DST=ff:ff:ff:ff:ff:ff") != null
                && flow(A, 100, "ETH_DST=" + nobody).getCookie() == 0x1234L);
        assertEquals(kept.getInstructions(), flow(A, 100, "IN_PORT=2", "ETH_DST=ff:ff:ff:ff:ff:ff").getInstructions());
        OfmMutableFlowMod clean = (OfmMutableFlowMod) MessageFactory.create(PV, MessageType.FLOW_MOD, FlowModCommand.DELETE);
        controller.sendFlowMod((OfmFlowMod) clean.tableId(TableId.ALL).cookie(0x1234L).cookieMask(-1L).toImmutable(), A);
    }

    @Test
    public void hostsAreTrackedFromPacketsOnEdgePortsOnly() throws Exception {
        MacAddress edge = mac(0x10);
        MacAddress inside = mac(0x11);
        controller.packetIn(A, 3, arp(inside, "10.14.0.11", "10.14.0.1"), -1L);   // the A-B link port
        JsonNode item = host(edge, "10.14.0.10", A, 2);
        assertEquals(1, item.path("implemented").asInt());
        assertEquals(0, item.path("db").asInt());
        assertNull(db.findHostByMac(edge));
        RunningSpear.json("DELETE", "sc/api/1/hosts/" + edge + "?extra=" + q("{\"db\":true}"), null);   // un-storing it stores nothing
        assertNull(db.findHostByMac(edge));
        assertNull(item(items("sc/api/1/hosts"), "mac", inside.toString()));
        // the inspection asks the host for its address with an ARP request at its port
        waitFor("ARP probe to the host", () -> controller.getPacketOuts().stream().anyMatch(p -> {
            Arp probe = p.packetOut().getData() == null ? null : Codec.decodeEthernet(p.packetOut().getData()).get(ProtocolId.ARP);
            return p.dpid().equals(A) && probe != null && probe.opCode() == Arp.OpCode.REQ
                    && probe.targetIpAddr().equals(IpAddress.valueOf("10.14.0.10")) && outPorts(p.packetOut()).equals(ports(2));
        }));
    }

    @Test
    public void aHostWithAStaticIpMovesWhenItProbesFromAnotherPort() throws Exception {
        MacAddress moving = mac(0x12);
        host(moving, "10.14.0.12", A, 2);
        controller.packetIn(A, 1, arp(moving, "0.0.0.0", "10.14.0.12"), -1L);   // an ARP probe, as hosts send on link-up
        waitFor("host moved to A/1", () -> item(items("sc/api/1/hosts"), "mac", moving.toString()).path("cp").path("port_number").asLong() == 1);
    }

    @Test
    public void arpEntriesRouteAHostAlongTheTreeAndFollowItsChanges() throws Exception {
        MacAddress h = mac(0x20);
        host(h, "10.14.0.20", B, 1);
        String dst = "ETH_DST=" + h;
        waitFor("MAC routing to the host", () -> outputs(B, 100, dst).equals(ports(1)) && outputs(A, 100, dst).equals(ports(3))
                && outputs(A, 200, "ETH_TYPE=ARP", dst).equals(ports(3)) && outputs(B, 200, "ETH_TYPE=ARP", dst).equals(ports(1, CONTROLLER)));
        RunningSpear.get().links().removeLink(A, 3, B, 3);
        try {
            waitFor("entry on A dropped with the link", () -> flow(A, 100, dst) == null && outputs(B, 100, dst).equals(ports(1)));
        } finally {
            RunningSpear.get().links().addLink(A, 3, B, 3);
        }
        waitFor("entry on A back", () -> outputs(A, 100, dst).equals(ports(3)));
    }

    @Test
    public void arpTableDifferencesKeepEntriesSharingAMacApart() {
        MacAddress shared = mac(0x21);
        ArpEntry first = new ArpEntry(shared, IpAddress.valueOf("10.14.0.21"), BigPortNumber.valueOf(1), true);
        ArpEntry second = new ArpEntry(shared, IpAddress.valueOf("10.14.0.22"), BigPortNumber.valueOf(1), true);
        ArpEntry third = new ArpEntry(shared, IpAddress.valueOf("10.14.0.23"), BigPortNumber.valueOf(1), true);
        ArpTable old = new ArpTable(A);
        ArpTable same = new ArpTable(A);
        ArpTable grown = new ArpTable(A);
        for (ArpEntry entry : Arrays.asList(first, second)) {
            old.add(entry);
            same.add(entry);
            grown.add(entry);
        }
        grown.add(third);
        assertEquals(0, old.getDifferences(same).size());
        List<ArpDatabaseChange> changes = old.getDifferences(grown);
        assertEquals(1, changes.size());
        assertEquals(ArpDatabaseChangeType.ADDED, changes.get(0).getType());
        assertEquals(third, changes.get(0).getNewEntry());
    }

    @Test
    public void ipPacketsToAnUnknownMacWaitForItsArpEntry() throws Exception {
        MacAddress from = mac(0x30);
        MacAddress to = mac(0x31);
        host(from, "10.14.0.30", A, 1);
        byte[] frame = Codec.encode(new Packet(new Ethernet.Builder().dstAddr(to).srcAddr(from).type(EthernetType.IPv4).build(),
                new Ip.Builder().type(IpType.ICMP).srcAddr(IpAddress.valueOf("10.14.0.30")).dstAddr(IpAddress.valueOf("10.14.0.31")).build(),
                new Icmp.Builder().typeCode(IcmpTypeCode.ECHO_REQ).ident(1).seqNum(1).build()));
        long cookie = controller.getFlowClass("com.beltalio.networkmanager.tablemiss.ipv4").baseCookie() + 1;
        int before = controller.getPacketOuts().size();
        assertTrue(controller.packetIn(A, 1, frame, cookie));
        List<SentPacketOut> sent = controller.getPacketOuts().subList(before, controller.getPacketOuts().size());
        assertTrue(sent.stream().anyMatch(p -> {
            Arp asked = Codec.decodeEthernet(p.packetOut().getData()).get(ProtocolId.ARP);
            return p.dpid().equals(A) && asked != null && asked.targetIpAddr().equals(IpAddress.valueOf("10.14.0.31"));
        }));
        assertFalse(sent.stream().anyMatch(p -> Arrays.equals(frame, p.packetOut().getData())));

        host(to, "10.14.0.31", B, 2);
        waitFor("buffered packet sent towards B", () -> controller.getPacketOuts().stream().anyMatch(p -> p.dpid().equals(A)
                && Arrays.equals(frame, p.packetOut().getData()) && outPorts(p.packetOut()).equals(ports(3))));
    }

    @Test
    public void portStatisticsAreReadFromTheSwitches() throws Exception {
        String name = db.findSwitchByDpid(B).getName();
        byte[] frame = new byte[300];
        System.arraycopy(new byte[] {2, 14, 0, 0, 0, (byte) 0x99, 2, 14, 0, 0, 0, (byte) 0x98, (byte) 0x88, (byte) 0xb5}, 0, frame, 0, 14);
        waitFor("download speed on B/2", () -> {
            for (int i = 0; i < 20; i++) {
                controller.packetIn(B, 2, frame, -1L);
            }
            JsonNode row = portRow(name, 2);
            return row != null && row.path("download").asLong() > 0;
        });
        assertEquals(1000000000L, portRow(name, 2).path("max_transfer").asLong());
    }

    private static JsonNode portRow(String switchName, int port) throws Exception {
        for (JsonNode row : items("sc/api/1/portinfos")) {
            if (switchName.equals(row.path("switch").asText()) && row.path("port_number").asInt() == port) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void arpStormBlocksThePortForAWhile() throws Exception {
        JsonNode was = RunningSpear.json("GET", "sc/api/1/settings/storm_arp_blocker", null).path("item");
        settings("storm_arp_blocker", "{\"data\":{\"max_per_sec\":100,\"timeout\":3}}");
        settings("storm_arp_blocker", "{\"action\":\"set_active\",\"data\":{\"active\":true}}");
        try {
            byte[] storm = arp(mac(0x40), "10.14.0.40", "10.14.0.1");
            // every packet-in reads the database, so the storm comes from several switch threads at once
            AtomicBoolean raging = new AtomicBoolean(true);
            ExecutorService threads = Executors.newFixedThreadPool(8);
            for (int t = 0; t < 8; t++) {
                threads.execute(() -> {
                    while (raging.get()) {
                        controller.packetIn(B, 2, storm, -1L);
                    }
                });
            }
            try {
                waitFor("temporary ARP block on B/2", () -> controller.getFlowStats(B, TableId.ALL).stream().anyMatch(f -> f.getHardTimeout() == 3
                        && f.getMatch().getMatchFields().size() == 2 && f.getMatch().toString().contains("IN_PORT=2")
                        && f.getMatch().toString().contains("ETH_TYPE=ARP") && f.getInstructions().toString().equals("[APPLY_ACTIONS[]]")));
            } finally {
                raging.set(false);
                threads.shutdown();
                threads.awaitTermination(10, TimeUnit.SECONDS);
            }
            // the blocker counts the block after its flow is out and its log entry written
            waitFor("the block counted", () -> portRow(db.findSwitchByDpid(B).getName(), 2).path("storm_arp_blocker_counter").asInt() == 1);
            assertEquals(0, portRow(db.findSwitchByDpid(B).getName(), 1).path("storm_arp_blocker_counter").asInt());
        } finally {
            settings("storm_arp_blocker", "{\"action\":\"set_active\",\"data\":{\"active\":" + (was.path("active").asInt() == 1) + "}}");
            settings("storm_arp_blocker", "{\"data\":{\"max_per_sec\":" + was.path("max_per_sec").asInt()
                    + ",\"timeout\":" + was.path("timeout").asInt() + "}}");
        }
    }

    private static boolean dnsToController(DataPathId dpid) {
        return controller.getFlowStats(dpid, TableId.ALL).stream().anyMatch(f -> f.getMatch().toString().contains("UDP_DST=53")
                && f.getInstructions().toString().contains("OUTPUT[" + CONTROLLER));
    }

    @Test
    public void dnsFlowsFollowTheDnsWhitelistingSetting() throws Exception {
        settings("dns_whitelisting", "{\"action\":\"set_active\",\"data\":{\"active\":true}}");
        try {
            waitFor("DNS to the controller", () -> dnsToController(A) && dnsToController(B));
        } finally {
            settings("dns_whitelisting", "{\"action\":\"set_active\",\"data\":{\"active\":false}}");
        }
        waitFor("no DNS to the controller", () -> !dnsToController(A) && !dnsToController(B));
    }

    private static Set<Long> outPorts(OfmPacketOut packetOut) {
        Set<Long> ports = new TreeSet<>();
        for (Action action : packetOut.getActions()) {
            if (action instanceof ActOutput) {
                ports.add(((ActOutput) action).getPort().toLong());
            }
        }
        return ports;
    }

    // ---- helpers -----------------------------------------------------------------------------------------

    /** The flow in the table whose match has exactly these fields (as printed), or null. */
    private static MBodyFlowStats flow(DataPathId dpid, int table, String... fields) {
        for (MBodyFlowStats f : controller.getFlowStats(dpid, TableId.valueOf(table))) {
            String match = f.getMatch().toString();
            if (f.getMatch().getMatchFields().size() == fields.length
                    && Arrays.stream(fields).allMatch(field -> match.contains(field + ",") || match.contains(field + "]"))) {
                return f;
            }
        }
        return null;
    }

    /** The output ports of the flow's instructions, empty when there is no such flow. */
    private static Set<Long> outputs(DataPathId dpid, int table, String... fields) {
        MBodyFlowStats f = flow(dpid, table, fields);
        Set<Long> ports = new TreeSet<>();
        if (f != null) {
            Matcher m = Pattern.compile("OUTPUT\\[(\\d+)").matcher(f.getInstructions().toString());
            while (m.find()) {
                ports.add(Long.parseLong(m.group(1)));
            }
        }
        return ports;
    }

    private static Set<Long> ports(long... numbers) {
        Set<Long> set = new TreeSet<>();
        for (long n : numbers) {
            set.add(n);
        }
        return set;
    }

    /** Hosts are kept in memory only (none is stored in the database unless a user asks). */
    private static MacAddress mac(int n) {
        return MacAddress.valueOf(String.format("02:0e:00:00:00:%02x", n));
    }

    private static byte[] arp(MacAddress src, String srcIp, String targetIp) {
        return Codec.encode(new Packet(new Ethernet.Builder().dstAddr(MacAddress.BROADCAST).srcAddr(src).type(EthernetType.ARP).build(),
                new Arp.Builder().opCode(Arp.OpCode.REQ).senderMacAddr(src).senderIpAddr(IpAddress.valueOf(srcIp))
                        .targetMacAddr(MacAddress.valueOf("00:00:00:00:00:00")).targetIpAddr(IpAddress.valueOf(targetIp)).build()));
    }

    /** The host says who it is with an ARP request at the port; answers its item once it is connected there. */
    private static JsonNode host(MacAddress mac, String ip, DataPathId dpid, long port) throws Exception {
        controller.packetIn(dpid, port, arp(mac, ip, "10.14.0.1"), -1L);
        waitFor("host " + mac + " at " + dpid + "/" + port, () -> {
            JsonNode item = item(items("sc/api/1/hosts"), "mac", mac.toString());
            return item != null && item.path("connected").asInt() == 1 && ip.equals(item.path("ip").asText())
                    && dpid.toString().equals(item.path("cp").path("dpid").asText()) && item.path("cp").path("port_number").asLong() == port;
        });
        return item(items("sc/api/1/hosts"), "mac", mac.toString());
    }

    private static JsonNode items(String path) throws Exception {
        return RunningSpear.json("GET", path + "?sort=" + q("{}"), null).get("items");
    }

    private static JsonNode item(JsonNode items, String field, String value) {
        for (JsonNode item : items) {
            if (value.equals(item.path(field).asText())) {
                return item;
            }
        }
        return null;
    }

    private static JsonNode link(DataPathId one, DataPathId two) throws Exception {
        for (JsonNode link : items("sc/api/1/links")) {
            Set<String> ends = new HashSet<>(Arrays.asList(link.path("cp1").path("dpid").asText(), link.path("cp2").path("dpid").asText()));
            if (ends.equals(new HashSet<>(Arrays.asList(one.toString(), two.toString())))) {
                return link;
            }
        }
        return null;
    }

    private static void settings(String sub, String body) throws Exception {
        RunningSpear.json("PUT", "sc/api/1/settings/" + sub, body);
    }
}
