package com.beltalio.spear.web.networkmanager;

import com.beltalio.spear.RunningSpear;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.springproxy.SpearSpringProxy;
import com.fasterxml.jackson.databind.JsonNode;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.TableId;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Icmp;
import com.hp.util.pkt.IcmpTypeCode;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.IpType;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import controllerstub.MemoryControllerService;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;

import static com.beltalio.spear.RunningSpear.json;
import static com.beltalio.spear.RunningSpear.q;
import static com.beltalio.spear.RunningSpear.refused;
import static com.beltalio.spear.RunningSpear.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Routers, switches, the topology map, trees and WAN balancers through the REST API, the WAN
 * connection tester (pings out as packet-outs, replies in as packet-ins) and the failover of routers
 * and nosdnedges between their connection points when a switch leaves and comes back.
 */
public class TopologyJobsTest {

    private static final String A = "00:00:00:00:00:00:0d:01";
    private static final String B = "00:00:00:00:00:00:0d:02";
    private static long switchA;
    private static long switchB;
    /** The inter-switch link A/3 - B/3 as the program stored it. */
    private static long linkAB;

    @BeforeClass
    public static void connectSwitchesAndDropLeftovers() throws Exception {
        for (String kind : new String[]{"routers", "nosdnedges", "trees", "wanbalancers"}) {
            for (JsonNode item : json("GET", "sc/api/1/" + kind + "?filter=" + q("{\"search\":\"rtjobs-\"}"), null).get("items")) {
                RunningSpear.call("DELETE", "sc/api/1/" + kind + "/" + item.get("id").asLong(), null);
            }
        }
        switchA = connect(A, 1L, 2L, 3L, 4L);
        switchB = connect(B, 1L, 2L, 3L, 4L);
        RunningSpear.get().links().addLink(DataPathId.valueOf(A), 3, DataPathId.valueOf(B), 3);
        waitFor("link A-B stored", () -> (linkAB = linkId(A, B)) > 0);
    }

    // ---- routers ---------------------------------------------------------------------------------------------

    @Test
    public void routersAreCreatedFoundChartedExportedUpdatedAndRemoved() throws Exception {
        JsonNode router = json("POST", "sc/api/1/routers", router("rtjobs-router", "02:0d:00:00:00:01", "10.13.0.1",
                "[{\"id\":-1,\"switch_id\":" + switchA + ",\"port\":1}]", false, "[{\"id\":-1,\"ip\":\"198.51.100.7\"}]")).get("item");
        long id = router.get("id").asLong();
        long link = router.at("/links/0/id").asLong();
        assertEquals(1, router.at("/links/0/port").asLong());
        assertEquals(link, router.get("main_link").asLong());
        assertEquals(link, router.get("active_link").asLong());
        assertTrue(router.get("active").asBoolean());
        assertEquals("198.51.100.7", router.at("/wan_cs_items/0/ip").asText());

        assertEquals(id, json("GET", "sc/api/1/routers?action=get_by_mac&mac=02:0d:00:00:00:01", null).at("/item/id").asLong());
        JsonNode chart = json("GET", "sc/api/1/routers/" + id + "?action=chart&range=last24h", null).at("/item/_chart/0");
        assertEquals("WAN Quality [%]", chart.get("key").asText());
        assertEquals(0, chart.get("values").size());
        assertEquals("", RunningSpear.call("GET", "sc/api/1/routers/" + id + "/download_logs", null).body);

        String update = router("rtjobs-router-2", "02:0d:00:00:00:01", "10.13.0.1", "[{\"id\":" + link + ",\"switch_id\":" + switchA
                + ",\"port\":1},{\"id\":-2,\"switch_id\":" + switchA + ",\"port\":2}]", false, "[]");
        router = json("PUT", "sc/api/1/routers/" + id, update).get("item");
        assertEquals("rtjobs-router-2", router.get("name").asText());
        assertEquals(2, router.get("links").size());
        assertEquals(0, router.get("wan_cs_items").size());

        assertEquals("{}", RunningSpear.call("DELETE", "sc/api/1/routers/" + id, null).body);
        assertEquals(0, json("GET", "sc/api/1/routers?filter=" + q("{\"search\":\"rtjobs-router\"}"), null).get("items").size());
    }

    @Test
    public void routerFormsAreRefusedFieldByField() throws Exception {
        JsonNode errors = refused("POST", "sc/api/1/routers", router("", "02:0d:zz", "10.13.0.300", "[]", true, "[]")
                .replace("\"10.13.0.200\"", "null").replace(":2000,", ":2001,")).at("/form");
        assertEquals("FORM_ERROR.MISSING_VALUE", errors.get("name").asText());
        assertEquals("FORM_ERROR.INVALID_FORMAT", errors.get("mac").asText());
        assertEquals("FORM_ERROR.INVALID_FORMAT", errors.get("ip").asText());
        assertEquals("FORM_ERROR.MISSING_VALUE", errors.get("wan_cs_source_ip").asText());
        assertEquals("FORM_ERROR.TOO_BIG", errors.get("wan_cs_max_latency").asText());

        String twice = "[{\"id\":-1,\"switch_id\":" + switchB + ",\"port\":4},{\"id\":-2,\"switch_id\":" + switchB + ",\"port\":4}]";
        errors = refused("POST", "sc/api/1/routers", router("rtjobs-bad", "02:0d:00:00:00:02", "10.13.0.2", twice, false, "[]"));
        assertEquals("FORM_ERROR.REPEATED", errors.at("/form/links/-2/switchport").asText());
        assertFalse(errors.at("/form/links").has("-1"));

        long id = json("POST", "sc/api/1/routers", router("rtjobs-owner", "02:0d:00:00:00:02", "10.13.0.2",
                "[{\"id\":-1,\"switch_id\":" + switchB + ",\"port\":4}]", false, "[]")).at("/item/id").asLong();
        errors = refused("POST", "sc/api/1/routers", router("rtjobs-other", "02:0D:00:00:00:02", "10.13.0.3",
                "[{\"id\":-1,\"switch_id\":" + switchB + ",\"port\":4}]", false, "[]"));
        assertEquals("FORM_ERROR.ALREADY_EXIST", errors.at("/form/mac").asText());
        errors = refused("POST", "sc/api/1/routers", router("rtjobs-other", "02:0d:00:00:00:03", "10.13.0.3",
                "[{\"id\":-1,\"switch_id\":" + switchB + ",\"port\":4}]", false, "[]"));
        assertEquals("FORM_ERROR.PORT_USED_IN_OTHER_OBJECT", errors.at("/form/links/-1/switchport").asText());
        errors = refused("POST", "sc/api/1/routers", router("rtjobs-other", "02:0d:00:00:00:03", "10.13.0.3", "[]", false,
                "[{\"id\":-1,\"ip\":\"198.51.100\"}]"));
        assertEquals("FORM_ERROR.INVALID_FORMAT", errors.at("/form/wan_cs_items/-1/ip").asText());
        // keeping its own port and MAC is no conflict on update
        json("PUT", "sc/api/1/routers/" + id, router("rtjobs-owner", "02:0d:00:00:00:02", "10.13.0.2", "[{\"id\":"
                + json("GET", "sc/api/1/routers/" + id, null).at("/item/links/0/id").asLong() + ",\"switch_id\":" + switchB + ",\"port\":4}]", false, "[]"));

        assertEquals(0, json("GET", "sc/api/1/routers?action=get_by_ip&ip=10.13.9.9", null).get("item").size());
        assertEquals(id, json("GET", "sc/api/1/routers?action=get_by_ip&ip=10.13.0.2", null).at("/item/id").asLong());
        json("DELETE", "sc/api/1/routers/" + id, null);
    }

    @Test
    public void aRouterOnAnInterSwitchPortTakesThatLinkOutOfTheTopologyUntilItIsRemoved() throws Exception {
        String e = "00:00:00:00:00:00:0d:07";
        String f = "00:00:00:00:00:00:0d:08";
        long switchE = connect(e, 1L);
        connect(f, 1L);
        RunningSpear.get().links().addLink(DataPathId.valueOf(e), 1, DataPathId.valueOf(f), 1);
        waitFor("link E-F stored", () -> linkId(e, f) > 0);
        long id = json("POST", "sc/api/1/routers", router("rtjobs-on-link", "02:0d:00:00:00:0e", "10.13.0.14",
                "[{\"id\":-1,\"switch_id\":" + switchE + ",\"port\":1}]", false, "[]")).at("/item/id").asLong();
        assertEquals(0, linkId(e, f));
        json("DELETE", "sc/api/1/routers/" + id, null);
        waitFor("link E-F back", () -> linkId(e, f) > 0);
    }

    // ---- switches --------------------------------------------------------------------------------------------

    @Test
    public void switchesAreListedEditedClearedAndRemovedOnlyWhenGone() throws Exception {
        JsonNode listed = json("GET", "sc/api/1/switches?sort=%7B%7D&filter=" + q("{\"search\":\"" + A + "\"}"), null).get("items");
        assertEquals(1, listed.size());
        assertTrue(listed.at("/0/active").asBoolean());
        assertEquals(4, json("GET", "sc/api/1/switches/" + switchA, null).at("/item/ports").size());

        JsonNode edited = json("PUT", "sc/api/1/switches/" + switchA, "{\"data\":{\"name\":\"rtjobs-switch-a\",\"description\":\"d\","
                + "\"ports\":[{\"id\":2,\"name\":\"uplink\",\"host_count_limit\":7}]}}").get("item");
        assertEquals("rtjobs-switch-a", edited.get("name").asText());
        JsonNode port2 = port(edited, 2);
        assertEquals("uplink", port2.get("name").asText());
        assertEquals(7, port2.get("host_count_limit").asInt());
        assertFalse(port(edited, 1).hasNonNull("host_count_limit"));
        assertEquals("FORM_ERROR.TOO_BIG", refused("PUT", "sc/api/1/switches/" + switchA, "{\"data\":{\"name\":\"x\",\"ports\":[{\"id\":2,"
                + "\"host_count_limit\":100000}]}}").at("/form/ports/2/host_count_limit").asText());
        assertEquals("FORM_ERROR.MISSING_VALUE", refused("PUT", "sc/api/1/switches/" + switchA, "{\"data\":{\"ports\":[]}}")
                .at("/form/name").asText());
        // the program counts no flow errors by itself: the test counts them on the switch of the topology
        Switch live = SpearSpringProxy.getBean(TopologyService.class).getSwitch(DataPathId.valueOf(A));
        live.incrementErrorsCounter();
        assertEquals(1, flowErrors(A));
        json("PUT", "sc/api/1/switches/" + switchA, "{\"action\":\"clear_flow_error_counter\"}");
        assertEquals(0, flowErrors(A));
        live.incrementErrorsCounter();
        live.incrementErrorsCounter();
        assertEquals(1, json("GET", "sc/api/1/dashboard", null).at("/item/switches_with_flow_errors").asInt());
        json("PUT", "sc/api/1/switches", "{\"action\":\"clear_all_flow_error_counters\"}");
        assertEquals(0, flowErrors(A));
        assertEquals(0, json("GET", "sc/api/1/dashboard", null).at("/item/switches_with_flow_errors").asInt());
        waitFor("the reset logged with its sum", () -> json("GET", "sc/api/1/logs?filter="
                + q("{\"search\":\"Flow errors counters have been reset (was 2 errors)\"}"), null).get("items").size() > 0);

        assertEquals("GENERAL_ERROR.OBJECT_IN_USE_OR_ACTIVE", refused("DELETE", "sc/api/1/switches/" + switchA, null).at("/alert").asText());
        String gone = "00:00:00:00:00:00:0d:05";
        long id = connect(gone, 1L);
        RunningSpear.get().controller().removeSwitch(DataPathId.valueOf(gone));
        waitFor("switch inactive", () -> !json("GET", "sc/api/1/switches/" + id, null).at("/item/active").asBoolean());
        assertEquals("{}", RunningSpear.call("DELETE", "sc/api/1/switches/" + id, null).body);
        assertEquals(0, json("GET", "sc/api/1/switches?sort=%7B%7D&filter=" + q("{\"search\":\"" + gone + "\"}"), null).get("items").size());
    }

    // ---- topology --------------------------------------------------------------------------------------------

    @Test
    public void topologySnapshotShowsTheNetworkAndKeepsMovedPositions() throws Exception {
        JsonNode snapshot = topology();
        assertTrue(device(snapshot, switchA).get("active").asBoolean());
        assertEquals("AUTO", snapshot.at("/trees/0/name").asText());
        JsonNode link = null;
        for (JsonNode l : snapshot.get("links")) {
            link = l.get("id").asLong() == linkAB ? l : link;
        }
        assertTrue(link.get("active").asBoolean());

        assertEquals(200, RunningSpear.call("PUT", "sc/api/1/topology",
                "{\"data\":{\"objects\":[{\"type\":\"switch\",\"id\":" + switchA + ",\"x\":12.7,\"y\":-3.9}]}}").status);
        JsonNode moved = device(topology(), switchA);
        assertEquals(12.7, moved.get("x").asDouble(), 1);
        assertEquals(-3.9, moved.get("y").asDouble(), 1);
        assertEquals(200, RunningSpear.call("PUT", "sc/api/1/topology/1",
                "{\"data\":{\"objects\":[{\"type\":\"switch\",\"id\":" + switchB + ",\"x\":5,\"y\":6}]}}").status);
        assertEquals(6, device(topology(), switchB).get("y").asInt());
    }

    // ---- trees -----------------------------------------------------------------------------------------------

    @Test
    public void treesAreCreatedGivenLinksAndRootsRenamedAndRemoved() throws Exception {
        long id = json("POST", "sc/api/1/trees", "{\"data\":{\"name\":\"rtjobs-tree\",\"description\":\"d\"}}").at("/item/id").asLong();
        JsonNode tree = json("PUT", "sc/api/1/trees/" + id, "{\"action\":\"update_links\",\"data\":{\"links\":[" + linkAB
                + "],\"root\":{\"main\":" + switchA + ",\"backup\":" + switchB + "}}}").get("item");
        assertEquals(1, tree.get("links").size());
        assertEquals(linkAB, tree.at("/links/0").asLong());
        assertEquals(switchA, tree.at("/root/main").asLong());
        assertEquals(switchB, tree.at("/root/backup").asLong());
        tree = json("PUT", "sc/api/1/trees/" + id, "{\"data\":{\"name\":\"rtjobs-tree-2\"}}").get("item");
        assertEquals("rtjobs-tree-2", tree.get("name").asText());
        assertEquals(1, tree.get("links").size());
        waitFor("tree listed on the map", () -> {
            for (JsonNode t : topology().get("trees")) {
                if (t.get("id").asLong() == id) {
                    return t.at("/setup/links/0").asLong() == linkAB;
                }
            }
            return false;
        });

        assertEquals("{}", RunningSpear.call("DELETE", "sc/api/1/trees/" + id, null).body);
        assertEquals(0, json("GET", "sc/api/1/trees?filter=" + q("{\"search\":\"rtjobs-tree-2\"}"), null).get("items").size());
    }

    @Test
    public void treeLinksNeedRootsInsideAConsistentTreeAndRoutersDropADeletedTree() throws Exception {
        long id = json("POST", "sc/api/1/trees", "{\"data\":{\"name\":\"rtjobs-tree-bad\"}}").at("/item/id").asLong();
        assertEquals("FORM_ERROR.MISSING_VALUE", refused("POST", "sc/api/1/trees", "{\"data\":{}}").at("/form/name").asText());
        String errors = refused("PUT", "sc/api/1/trees/" + id, "{\"action\":\"update_links\",\"data\":{\"links\":[],\"root\":{\"main\":null}}}").toString();
        assertTrue(errors, errors.contains("MISSING_MAIN_ROOT") && errors.contains("INVALID_TREE"));
        long outside = connect("00:00:00:00:00:00:0d:06", 1L);
        errors = refused("PUT", "sc/api/1/trees/" + id, "{\"action\":\"update_links\",\"data\":{\"links\":[" + linkAB
                + "],\"root\":{\"main\":" + outside + ",\"backup\":" + outside + "}}}").toString();
        assertTrue(errors, errors.contains("MAIN_ROOT_OUTSIDE_THE_TREE") && errors.contains("BACKUP_ROOT_OUTSIDE_THE_TREE"));
        assertFalse(errors, errors.contains("INVALID_TREE"));
        assertEquals(0, json("GET", "sc/api/1/trees/" + id, null).at("/item/links").size());
        assertEquals("AUTO", json("GET", "sc/api/1/trees/0", null).at("/item/name").asText());

        // a router that indicates the tree stops using it when the tree goes
        long router = json("POST", "sc/api/1/routers", router("rtjobs-tree-user", "02:0d:00:00:00:0d", "10.13.0.13", "[]", false, "[]")
                .replace("\"use_indicated_tree\":false,\"indicated_tree_id\":0", "\"use_indicated_tree\":true,\"indicated_tree_id\":" + id))
                .at("/item/id").asLong();
        assertEquals(id, json("GET", "sc/api/1/routers/" + router, null).at("/item/indicated_tree_id").asLong());
        json("DELETE", "sc/api/1/trees/" + id, null);
        JsonNode user = json("GET", "sc/api/1/routers/" + router, null).get("item");
        assertFalse(user.get("use_indicated_tree").asBoolean());
        assertEquals(0, user.get("indicated_tree_id").asLong());
        json("DELETE", "sc/api/1/routers/" + router, null);
    }

    // ---- WAN balancers ---------------------------------------------------------------------------------------

    @Test
    public void wanBalancersAreCreatedReadUpdatedSearchedAndDeleted() throws Exception {
        assertEquals("FORM_ERROR.MISSING_VALUE", refused("POST", "sc/api/1/wanbalancers", "{\"data\":{\"name\":\"rtjobs-wb\",\"description\":\"d\","
                + "\"enabled\":true}}").at("/form/configuration").asText());
        long id = json("POST", "sc/api/1/wanbalancers", "{\"data\":{\"name\":\"rtjobs-wb\",\"description\":\"d\",\"enabled\":true,"
                + "\"configuration\":\"c1\"}}").at("/item/id").asLong();
        assertEquals("c1", json("GET", "sc/api/1/wanbalancers/" + id, null).at("/item/configuration").asText());
        JsonNode updated = json("PUT", "sc/api/1/wanbalancers/" + id, "{\"data\":{\"name\":\"rtjobs-wb-2\",\"description\":\"d\","
                + "\"enabled\":false,\"configuration\":\"c2\"}}").get("item");
        assertEquals(id, updated.get("id").asLong());
        assertFalse(updated.get("enabled").asBoolean());
        JsonNode found = json("GET", "sc/api/1/wanbalancers?filter=" + q("{\"search\":\"rtjobs-wb\"}"), null).get("items");
        assertEquals(1, found.size());
        assertEquals("rtjobs-wb-2", found.at("/0/name").asText());
        assertEquals(200, RunningSpear.call("DELETE", "sc/api/1/wanbalancers/" + id, null).status);
        assertEquals(0, json("GET", "sc/api/1/wanbalancers?filter=" + q("{\"search\":\"rtjobs-wb\"}"), null).get("items").size());
    }

    // ---- WAN connection tester -------------------------------------------------------------------------------

    @Test
    public void wanConnectionTesterPingsTheTargetsAndRatesTheReplies() throws Exception {
        MacAddress mac = MacAddress.valueOf("02:0d:00:00:00:09");
        long id = json("POST", "sc/api/1/routers", router("rtjobs-wan", mac.toString(), "10.13.0.9",
                "[{\"id\":-1,\"switch_id\":" + switchB + ",\"port\":1}]", true, "[{\"id\":-1,\"ip\":\"198.51.100.9\"}]")).at("/item/id").asLong();
        int[] answered = {RunningSpear.get().controller().getPacketOuts().size()};
        waitFor("quality from answered pings", () -> {
            answerPings(answered, mac, 1);
            JsonNode item = json("GET", "sc/api/1/routers/" + id, null).get("item");
            return item.get("_wan_cs_quality").asInt() == 100 && item.at("/wan_cs_items/0/_quality").asInt() == 100
                    && item.at("/wan_cs_items/0/_latency").asLong() <= 2000;
        });
        // the test flow (ICMP to the source address to the controller) is kept on every switch
        waitFor("test flow installed", () -> testFlowOn(A));
        waitFor("quality history row", 120, () -> {
            answerPings(answered, mac, 1);
            JsonNode values = json("GET", "sc/api/1/routers/" + id + "?action=chart&range=last1d", null).at("/item/_chart/0/values");
            return values.size() > 0 && values.get(values.size() - 1).get("y").asInt() == 100;
        });
        String csv = RunningSpear.call("GET", "sc/api/1/routers/" + id + "/download_logs", null).body;
        assertTrue(csv, csv.contains(";\"100.0\""));
        json("DELETE", "sc/api/1/routers/" + id, null);
        waitFor("test flow removed", () -> !testFlowOn(A));
    }

    @Test
    public void unansweredPingsRateZeroAndAnOfflineRouterRatesZeroWhateverItsTest() throws Exception {
        long id = json("POST", "sc/api/1/routers", router("rtjobs-wan-silent", "02:0d:00:00:00:0a", "10.13.0.10",
                "[{\"id\":-1,\"switch_id\":" + switchB + ",\"port\":2}]", true, "[{\"id\":-1,\"ip\":\"198.51.100.10\"}]")
                .replace(":2000,", ":1,")).at("/item/id").asLong();
        // once the second ping (a second after the first) is out, the first is ten times the max latency old: lost
        int[] seen = {RunningSpear.get().controller().getPacketOuts().size()};
        int[] pings = {0};
        waitFor("two pings sent", () -> (pings[0] += answerPings(seen, MacAddress.valueOf("02:0d:00:00:00:0a"), 0)) >= 2);
        assertEquals(0, json("GET", "sc/api/1/routers/" + id, null).at("/item/_wan_cs_quality").asInt());
        json("DELETE", "sc/api/1/routers/" + id, null);

        // test off: 100 on the map; a router left without links is offline: 0
        long quiet = json("POST", "sc/api/1/routers", router("rtjobs-wan-off", "02:0d:00:00:00:0b", "10.13.0.11",
                "[{\"id\":-1,\"switch_id\":" + switchB + ",\"port\":2}]", false, "[]")).at("/item/id").asLong();
        assertEquals(100, device(topology(), quiet).get("wan_cs_quality").asInt());
        json("PUT", "sc/api/1/routers/" + quiet, router("rtjobs-wan-off", "02:0d:00:00:00:0b", "10.13.0.11",
                "[]", false, "[]"));
        assertEquals(0, device(topology(), quiet).get("wan_cs_quality").asInt());
        assertFalse(json("GET", "sc/api/1/routers/" + quiet, null).at("/item/active").asBoolean());
        json("DELETE", "sc/api/1/routers/" + quiet, null);
    }

    // ---- failover --------------------------------------------------------------------------------------------

    @Test
    public void routersAndNosdnedgesFailOverWhenTheirMainSwitchLeavesAndReturnWithIt() throws Exception {
        String c = "00:00:00:00:00:00:0d:03";
        long switchC = connect(c, 1L, 2L);
        long switchD = connect("00:00:00:00:00:00:0d:04", 1L, 2L);
        String links = "[{\"id\":-1,\"name\":\"rtjobs_l1\",\"switch_id\":" + switchC + ",\"port\":%d},"
                + "{\"id\":-2,\"name\":\"rtjobs_l2\",\"switch_id\":" + switchD + ",\"port\":%d}]";
        JsonNode router = json("POST", "sc/api/1/routers", router("rtjobs-failover", "02:0d:00:00:00:0c", "10.13.0.12",
                String.format(links, 1, 1), false, "[]")).get("item");
        JsonNode edge = json("POST", "sc/api/1/nosdnedges", "{\"data\":{\"name\":\"rtjobs-edge\",\"main_link\":-1,\"links\":"
                + String.format(links, 2, 2) + "}}").get("item");
        long routerMain = router.get("main_link").asLong();
        long edgeMain = edge.get("main_link").asLong();
        assertEquals(routerMain, router.get("active_link").asLong());
        assertEquals(edgeMain, edge.get("active_link").asLong());
        // the backup points on D leave ports 1 and 2 of the other switches in their broadcasts
        waitFor("broadcasts on A", () -> RunningSpear.get().controller().getFlowStats(DataPathId.valueOf(A), TableId.valueOf(100)).stream()
                .map(f -> f.getMatch() + " " + f.getInstructions()).anyMatch(f -> f.contains("IN_PORT=3") && f.contains("ETH_DST=ff:ff:ff:ff:ff:ff")
                        && f.contains("OUTPUT[1, 0]") && f.contains("OUTPUT[2, 0]")));
        // the link that is not the main one, of each
        long[] backups = {router.at("/links/0/id").asLong() ^ router.at("/links/1/id").asLong() ^ routerMain,
                edge.at("/links/0/id").asLong() ^ edge.at("/links/1/id").asLong() ^ edgeMain};

        RunningSpear.get().controller().removeSwitch(DataPathId.valueOf(c));
        waitFor("failed over", () -> Arrays.equals(activeLinks(router, edge), backups));

        RunningSpear.get().controller().addSwitch(DataPathId.valueOf(c), Arrays.asList(1L, 2L), "rt switch");
        waitFor("back on the main links", () -> Arrays.equals(activeLinks(router, edge), new long[]{routerMain, edgeMain}));

        json("DELETE", "sc/api/1/routers/" + router.get("id").asLong(), null);
        json("DELETE", "sc/api/1/nosdnedges/" + edge.get("id").asLong(), null);
    }

    // ---- helpers ---------------------------------------------------------------------------------------------

    /** The id of the stored link between the two switches, 0 for none. */
    private static long linkId(String dpid1, String dpid2) throws Exception {
        for (JsonNode link : topology().get("links")) {
            String cp1 = link.at("/cp1/dpid").asText();
            String cp2 = link.at("/cp2/dpid").asText();
            if (cp1.equals(dpid1) && cp2.equals(dpid2) || cp1.equals(dpid2) && cp2.equals(dpid1)) {
                return link.get("id").asLong();
            }
        }
        return 0;
    }

    /** The flow error counter that the switch list shows for the switch. */
    private static long flowErrors(String dpid) throws Exception {
        return json("GET", "sc/api/1/switches?sort=%7B%7D&filter=" + q("{\"search\":\"" + dpid + "\"}"), null).at("/items/0/_flow_error_counter").asLong(-1);
    }

    private static boolean testFlowOn(String dpid) throws Exception {
        return RunningSpear.get().controller().getFlowStats(DataPathId.valueOf(dpid), TableId.ALL).stream()
                .anyMatch(flow -> flow.getMatch().toString().contains("IPV4_DST=10.13.0.200"));
    }

    private static long[] activeLinks(JsonNode router, JsonNode edge) throws Exception {
        return new long[]{json("GET", "sc/api/1/routers/" + router.get("id").asLong(), null).at("/item/active_link").asLong(),
                json("GET", "sc/api/1/nosdnedges/" + edge.get("id").asLong(), null).at("/item/active_link").asLong()};
    }

    /** Answers the echo requests sent to the router since the last call (echo replies in at its port); how many. */
    private static int answerPings(int[] seen, MacAddress router, long port) {
        MemoryControllerService controller;
        try {
            controller = RunningSpear.get().controller();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        java.util.List<MemoryControllerService.SentPacketOut> sent = controller.getPacketOuts();
        int count = 0;
        for (; seen[0] < sent.size(); seen[0]++) {
            byte[] data = sent.get(seen[0]).packetOut().getData();
            Packet ping = data == null ? null : Codec.decodeEthernet(data);
            if (ping == null || !ping.has(ProtocolId.ICMP) || !router.equals(((Ethernet) ping.get(ProtocolId.ETHERNET)).dstAddr())) {
                continue;
            }
            count++;
            if (port > 0) {
                Ip ip = ping.get(ProtocolId.IP);
                Icmp icmp = ping.get(ProtocolId.ICMP);
                Packet reply = new Packet(new Ethernet.Builder().srcAddr(router).dstAddr(((Ethernet) ping.get(ProtocolId.ETHERNET)).srcAddr()).build(),
                        new Ip.Builder().type(IpType.ICMP).srcAddr(ip.dstAddr()).dstAddr(ip.srcAddr()).build(),
                        new Icmp.Builder().typeCode(IcmpTypeCode.ECHO_REPLY).ident(icmp.ident()).seqNum(icmp.seqNum()).build());
                controller.packetIn(sent.get(seen[0]).dpid(), port, Codec.encode(reply), -1L);
            }
        }
        return count;
    }

    private static String router(String name, String mac, String ip, String links, boolean test, String targets) {
        return "{\"data\":{\"name\":\"" + name + "\",\"description\":\"d\",\"ip\":\"" + ip + "\",\"mac\":\"" + mac
                + "\",\"block_inactive_links\":false,\"main_link\":" + (links.equals("[]") ? "null" : "-1") + ",\"links\":" + links
                + ",\"wan_cs_active\":" + test + ",\"wan_cs_source_ip\":" + (test ? "\"10.13.0.200\"" : "null")
                + ",\"wan_cs_max_latency\":2000,\"wan_cs_items\":" + targets + ",\"use_indicated_tree\":false,\"indicated_tree_id\":0}}";
    }

    private static JsonNode port(JsonNode switchItem, long number) {
        for (JsonNode port : switchItem.get("ports")) {
            if (port.get("id").asLong() == number) {
                return port;
            }
        }
        throw new AssertionError("no port " + number + " in " + switchItem);
    }

    /** The switch, router or nosdnedge with this id on the topology map. */
    private static JsonNode device(JsonNode snapshot, long id) {
        for (String kind : new String[]{"switches", "routers", "nosdnedges"}) {
            for (JsonNode device : snapshot.get(kind)) {
                if (device.get("id").asLong() == id) {
                    return device;
                }
            }
        }
        throw new AssertionError("no device " + id);
    }

    private static JsonNode topology() throws Exception {
        return json("GET", "sc/api/1/topology/1", null).get("item");
    }

    private static long connect(String dpid, Long... ports) throws Exception {
        return RunningSpear.connectSwitch(DataPathId.valueOf(dpid), ports);
    }
}
