package com.beltalio.spear.web.networkmanager;

import com.beltalio.spear.RunningSpear;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Routers, switches, the topology map, trees and WAN balancers through the REST API, the WAN
 * connection tester (pings out as packet-outs, replies in as packet-ins) and the failover of routers
 * and nosdnedges between their connection points when a switch leaves and comes back.
 */
public class TopologyJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String A = "00:00:00:00:00:00:0d:01";
    private static final String B = "00:00:00:00:00:00:0d:02";
    private static long switchA;
    private static long switchB;
    /** The inter-switch link A/3 - B/3 as the program stored it. */
    private static long linkAB;

    @BeforeClass
    public static void connectSwitchesAndDropLeftovers() throws Exception {
        for (String kind : new String[]{"routers", "nosdnedges", "trees", "wanbalancers"}) {
            for (JsonNode item : call("GET", "sc/api/1/" + kind + "?filter=" + enc("{\"search\":\"rtjobs-\"}"), null, 200).get("items")) {
                RunningSpear.call("DELETE", "sc/api/1/" + kind + "/" + item.get("id").asLong(), null);
            }
        }
        switchA = connect(A, 1, 2, 3, 4);
        switchB = connect(B, 1, 2, 3, 4);
        RunningSpear.get().links().addLink(DataPathId.valueOf(A), 3, DataPathId.valueOf(B), 3);
        await("link A-B stored", () -> (linkAB = linkId(A, B)) > 0);
    }

    // ---- job 23: routers -------------------------------------------------------------------------------------

    @Test
    public void routersAreCreatedFoundChartedExportedUpdatedAndRemoved() throws Exception {
        JsonNode router = call("POST", "sc/api/1/routers", router("rtjobs-router", "02:0d:00:00:00:01", "10.13.0.1",
                "[{\"id\":-1,\"switch_id\":" + switchA + ",\"port\":1}]", false, "[{\"id\":-1,\"ip\":\"198.51.100.7\"}]"), 200).get("item");
        long id = router.get("id").asLong();
        long link = router.at("/links/0/id").asLong();
        assertEquals(1, router.at("/links/0/port").asLong());
        assertEquals(link, router.get("main_link").asLong());
        assertEquals(link, router.get("active_link").asLong());
        assertTrue(router.get("active").asBoolean());
        assertEquals("198.51.100.7", router.at("/wan_cs_items/0/ip").asText());

        assertEquals(id, call("GET", "sc/api/1/routers?action=get_by_mac&mac=02:0d:00:00:00:01", null, 200).at("/item/id").asLong());
        JsonNode chart = call("GET", "sc/api/1/routers/" + id + "?action=chart&range=last24h", null, 200).at("/item/_chart/0");
        assertEquals("WAN Quality [%]", chart.get("key").asText());
        assertEquals(0, chart.get("values").size());
        assertEquals("", RunningSpear.call("GET", "sc/api/1/routers/" + id + "/download_logs", null).body);

        String update = router("rtjobs-router-2", "02:0d:00:00:00:01", "10.13.0.1", "[{\"id\":" + link + ",\"switch_id\":" + switchA
                + ",\"port\":1},{\"id\":-2,\"switch_id\":" + switchA + ",\"port\":2}]", false, "[]");
        router = call("PUT", "sc/api/1/routers/" + id, update, 200).get("item");
        assertEquals("rtjobs-router-2", router.get("name").asText());
        assertEquals(2, router.get("links").size());
        assertEquals(0, router.get("wan_cs_items").size());

        assertEquals("{}", RunningSpear.call("DELETE", "sc/api/1/routers/" + id, null).body);
        assertEquals(0, call("GET", "sc/api/1/routers?filter=" + enc("{\"search\":\"rtjobs-router\"}"), null, 200).get("items").size());
    }

    @Test
    public void routerFormsAreRefusedFieldByField() throws Exception {
        JsonNode errors = call("POST", "sc/api/1/routers", router("", "02:0d:zz", "10.13.0.300", "[]", true, "[]")
                .replace("\"10.13.0.200\"", "null").replace(":2000,", ":2001,"), 422).at("/errors/form");
        assertEquals("FORM_ERROR.MISSING_VALUE", errors.get("name").asText());
        assertEquals("FORM_ERROR.INVALID_FORMAT", errors.get("mac").asText());
        assertEquals("FORM_ERROR.INVALID_FORMAT", errors.get("ip").asText());
        assertEquals("FORM_ERROR.MISSING_VALUE", errors.get("wan_cs_source_ip").asText());
        assertEquals("FORM_ERROR.TOO_BIG", errors.get("wan_cs_max_latency").asText());

        String twice = "[{\"id\":-1,\"switch_id\":" + switchB + ",\"port\":4},{\"id\":-2,\"switch_id\":" + switchB + ",\"port\":4}]";
        errors = call("POST", "sc/api/1/routers", router("rtjobs-bad", "02:0d:00:00:00:02", "10.13.0.2", twice, false, "[]"), 422);
        assertEquals("FORM_ERROR.REPEATED", errors.at("/errors/form/links/-2/switchport").asText());
        assertFalse(errors.at("/errors/form/links").has("-1"));

        long id = call("POST", "sc/api/1/routers", router("rtjobs-owner", "02:0d:00:00:00:02", "10.13.0.2",
                "[{\"id\":-1,\"switch_id\":" + switchB + ",\"port\":4}]", false, "[]"), 200).at("/item/id").asLong();
        errors = call("POST", "sc/api/1/routers", router("rtjobs-other", "02:0D:00:00:00:02", "10.13.0.3",
                "[{\"id\":-1,\"switch_id\":" + switchB + ",\"port\":4}]", false, "[]"), 422);
        assertEquals("FORM_ERROR.ALREADY_EXIST", errors.at("/errors/form/mac").asText());
        errors = call("POST", "sc/api/1/routers", router("rtjobs-other", "02:0d:00:00:00:03", "10.13.0.3",
                "[{\"id\":-1,\"switch_id\":" + switchB + ",\"port\":4}]", false, "[]"), 422);
        assertEquals("FORM_ERROR.PORT_USED_IN_OTHER_OBJECT", errors.at("/errors/form/links/-1/switchport").asText());
        errors = call("POST", "sc/api/1/routers", router("rtjobs-other", "02:0d:00:00:00:03", "10.13.0.3", "[]", false,
                "[{\"id\":-1,\"ip\":\"198.51.100\"}]"), 422);
        assertEquals("FORM_ERROR.INVALID_FORMAT", errors.at("/errors/form/wan_cs_items/-1/ip").asText());
        // keeping its own port and MAC is no conflict on update
        call("PUT", "sc/api/1/routers/" + id, router("rtjobs-owner", "02:0d:00:00:00:02", "10.13.0.2", "[{\"id\":"
                + call("GET", "sc/api/1/routers/" + id, null, 200).at("/item/links/0/id").asLong() + ",\"switch_id\":" + switchB + ",\"port\":4}]", false, "[]"), 200);

        assertEquals(0, call("GET", "sc/api/1/routers?action=get_by_ip&ip=10.13.9.9", null, 200).get("item").size());
        assertEquals(id, call("GET", "sc/api/1/routers?action=get_by_ip&ip=10.13.0.2", null, 200).at("/item/id").asLong());
        call("DELETE", "sc/api/1/routers/" + id, null, 200);
    }

    @Test
    public void aRouterOnAnInterSwitchPortTakesThatLinkOutOfTheTopologyUntilItIsRemoved() throws Exception {
        String e = "00:00:00:00:00:00:0d:07";
        String f = "00:00:00:00:00:00:0d:08";
        long switchE = connect(e, 1);
        connect(f, 1);
        RunningSpear.get().links().addLink(DataPathId.valueOf(e), 1, DataPathId.valueOf(f), 1);
        await("link E-F stored", () -> linkId(e, f) > 0);
        long id = call("POST", "sc/api/1/routers", router("rtjobs-on-link", "02:0d:00:00:00:0e", "10.13.0.14",
                "[{\"id\":-1,\"switch_id\":" + switchE + ",\"port\":1}]", false, "[]"), 200).at("/item/id").asLong();
        assertEquals(0, linkId(e, f));
        call("DELETE", "sc/api/1/routers/" + id, null, 200);
        await("link E-F back", () -> linkId(e, f) > 0);
    }

    // ---- job 24: switches ------------------------------------------------------------------------------------

    @Test
    public void switchesAreListedEditedClearedAndRemovedOnlyWhenGone() throws Exception {
        JsonNode listed = call("GET", "sc/api/1/switches?sort=%7B%7D&filter=" + enc("{\"search\":\"" + A + "\"}"), null, 200).get("items");
        assertEquals(1, listed.size());
        assertTrue(listed.at("/0/active").asBoolean());
        assertEquals(4, call("GET", "sc/api/1/switches/" + switchA, null, 200).at("/item/ports").size());

        JsonNode edited = call("PUT", "sc/api/1/switches/" + switchA, "{\"data\":{\"name\":\"rtjobs-switch-a\",\"description\":\"d\","
                + "\"ports\":[{\"id\":2,\"name\":\"uplink\",\"host_count_limit\":7}]}}", 200).get("item");
        assertEquals("rtjobs-switch-a", edited.get("name").asText());
        JsonNode port2 = port(edited, 2);
        assertEquals("uplink", port2.get("name").asText());
        assertEquals(7, port2.get("host_count_limit").asInt());
        assertFalse(port(edited, 1).hasNonNull("host_count_limit"));
        assertEquals("FORM_ERROR.TOO_BIG", call("PUT", "sc/api/1/switches/" + switchA, "{\"data\":{\"name\":\"x\",\"ports\":[{\"id\":2,"
                + "\"host_count_limit\":100000}]}}", 422).at("/errors/form/ports/2/host_count_limit").asText());
        assertEquals("FORM_ERROR.MISSING_VALUE", call("PUT", "sc/api/1/switches/" + switchA, "{\"data\":{\"ports\":[]}}", 422)
                .at("/errors/form/name").asText());
        assertEquals(200, RunningSpear.call("PUT", "sc/api/1/switches/" + switchA, "{\"action\":\"clear_flow_error_counter\"}").status);
        assertEquals(200, RunningSpear.call("PUT", "sc/api/1/switches", "{\"action\":\"clear_all_flow_error_counters\"}").status);

        assertEquals("GENERAL_ERROR.OBJECT_IN_USE_OR_ACTIVE", call("DELETE", "sc/api/1/switches/" + switchA, null, 422).at("/errors/alert").asText());
        String gone = "00:00:00:00:00:00:0d:05";
        long id = connect(gone, 1);
        RunningSpear.get().controller().removeSwitch(DataPathId.valueOf(gone));
        await("switch inactive", () -> !call("GET", "sc/api/1/switches/" + id, null, 200).at("/item/active").asBoolean());
        assertEquals("{}", RunningSpear.call("DELETE", "sc/api/1/switches/" + id, null).body);
        assertEquals(0, call("GET", "sc/api/1/switches?sort=%7B%7D&filter=" + enc("{\"search\":\"" + gone + "\"}"), null, 200).get("items").size());
    }

    // ---- job 25: topology ------------------------------------------------------------------------------------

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
        assertEquals(12, device(topology(), switchA).get("x").asInt());
        assertEquals(-3, device(topology(), switchA).get("y").asInt());
        assertEquals(200, RunningSpear.call("PUT", "sc/api/1/topology/1",
                "{\"data\":{\"objects\":[{\"type\":\"switch\",\"id\":" + switchB + ",\"x\":5,\"y\":6}]}}").status);
        assertEquals(6, device(topology(), switchB).get("y").asInt());
    }

    // ---- job 26: trees ---------------------------------------------------------------------------------------

    @Test
    public void treesAreCreatedGivenLinksAndRootsRenamedAndRemoved() throws Exception {
        long id = call("POST", "sc/api/1/trees", "{\"data\":{\"name\":\"rtjobs-tree\",\"description\":\"d\"}}", 200).at("/item/id").asLong();
        JsonNode tree = call("PUT", "sc/api/1/trees/" + id, "{\"action\":\"update_links\",\"data\":{\"links\":[" + linkAB
                + "],\"root\":{\"main\":" + switchA + ",\"backup\":" + switchB + "}}}", 200).get("item");
        assertEquals(1, tree.get("links").size());
        assertEquals(linkAB, tree.at("/links/0").asLong());
        assertEquals(switchA, tree.at("/root/main").asLong());
        assertEquals(switchB, tree.at("/root/backup").asLong());
        tree = call("PUT", "sc/api/1/trees/" + id, "{\"data\":{\"name\":\"rtjobs-tree-2\"}}", 200).get("item");
        assertEquals("rtjobs-tree-2", tree.get("name").asText());
        assertEquals(1, tree.get("links").size());
        await("tree listed on the map", () -> {
            for (JsonNode t : topology().get("trees")) {
                if (t.get("id").asLong() == id) {
                    return t.at("/setup/links/0").asLong() == linkAB;
                }
            }
            return false;
        });

        assertEquals("{}", RunningSpear.call("DELETE", "sc/api/1/trees/" + id, null).body);
        assertEquals(0, call("GET", "sc/api/1/trees?filter=" + enc("{\"search\":\"rtjobs-tree-2\"}"), null, 200).get("items").size());
    }

    @Test
    public void treeLinksNeedRootsInsideAConsistentTreeAndRoutersDropADeletedTree() throws Exception {
        long id = call("POST", "sc/api/1/trees", "{\"data\":{\"name\":\"rtjobs-tree-bad\"}}", 200).at("/item/id").asLong();
        assertEquals("FORM_ERROR.MISSING_VALUE", call("POST", "sc/api/1/trees", "{\"data\":{}}", 422).at("/errors/form/name").asText());
        String errors = call("PUT", "sc/api/1/trees/" + id, "{\"action\":\"update_links\",\"data\":{\"links\":[],\"root\":{\"main\":null}}}", 422).toString();
        assertTrue(errors, errors.contains("MISSING_MAIN_ROOT") && errors.contains("INVALID_TREE"));
        long outside = connect("00:00:00:00:00:00:0d:06", 1);
        errors = call("PUT", "sc/api/1/trees/" + id, "{\"action\":\"update_links\",\"data\":{\"links\":[" + linkAB
                + "],\"root\":{\"main\":" + outside + ",\"backup\":" + outside + "}}}", 422).toString();
        assertTrue(errors, errors.contains("MAIN_ROOT_OUTSIDE_THE_TREE") && errors.contains("BACKUP_ROOT_OUTSIDE_THE_TREE"));
        assertFalse(errors, errors.contains("INVALID_TREE"));
        assertEquals(0, call("GET", "sc/api/1/trees/" + id, null, 200).at("/item/links").size());
        assertEquals("AUTO", call("GET", "sc/api/1/trees/0", null, 200).at("/item/name").asText());

        // a router that indicates the tree stops using it when the tree goes
        long router = call("POST", "sc/api/1/routers", router("rtjobs-tree-user", "02:0d:00:00:00:0d", "10.13.0.13", "[]", false, "[]")
                .replace("\"use_indicated_tree\":false,\"indicated_tree_id\":0", "\"use_indicated_tree\":true,\"indicated_tree_id\":" + id), 200)
                .at("/item/id").asLong();
        assertEquals(id, call("GET", "sc/api/1/routers/" + router, null, 200).at("/item/indicated_tree_id").asLong());
        call("DELETE", "sc/api/1/trees/" + id, null, 200);
        JsonNode user = call("GET", "sc/api/1/routers/" + router, null, 200).get("item");
        assertFalse(user.get("use_indicated_tree").asBoolean());
        assertEquals(0, user.get("indicated_tree_id").asLong());
        call("DELETE", "sc/api/1/routers/" + router, null, 200);
    }

    // ---- job 27: WAN balancers -------------------------------------------------------------------------------

    @Test
    public void wanBalancersAreCreatedReadUpdatedSearchedAndDeleted() throws Exception {
        assertEquals("FORM_ERROR.MISSING_VALUE", call("POST", "sc/api/1/wanbalancers", "{\"data\":{\"name\":\"rtjobs-wb\",\"description\":\"d\","
                + "\"enabled\":true}}", 422).at("/errors/form/configuration").asText());
        long id = call("POST", "sc/api/1/wanbalancers", "{\"data\":{\"name\":\"rtjobs-wb\",\"description\":\"d\",\"enabled\":true,"
                + "\"configuration\":\"c1\"}}", 200).at("/item/id").asLong();
        assertEquals("c1", call("GET", "sc/api/1/wanbalancers/" + id, null, 200).at("/item/configuration").asText());
        JsonNode updated = call("PUT", "sc/api/1/wanbalancers/" + id, "{\"data\":{\"name\":\"rtjobs-wb-2\",\"description\":\"d\","
                + "\"enabled\":false,\"configuration\":\"c2\"}}", 200).get("item");
        assertEquals(id, updated.get("id").asLong());
        assertFalse(updated.get("enabled").asBoolean());
        JsonNode found = call("GET", "sc/api/1/wanbalancers?filter=" + enc("{\"search\":\"rtjobs-wb\"}"), null, 200).get("items");
        assertEquals(1, found.size());
        assertEquals("rtjobs-wb-2", found.at("/0/name").asText());
        assertEquals(200, RunningSpear.call("DELETE", "sc/api/1/wanbalancers/" + id, null).status);
        assertEquals(0, call("GET", "sc/api/1/wanbalancers?filter=" + enc("{\"search\":\"rtjobs-wb\"}"), null, 200).get("items").size());
    }

    // ---- job 39: WAN connection tester -----------------------------------------------------------------------

    @Test
    public void wanConnectionTesterPingsTheTargetsAndRatesTheReplies() throws Exception {
        MacAddress mac = MacAddress.valueOf("02:0d:00:00:00:09");
        long id = call("POST", "sc/api/1/routers", router("rtjobs-wan", mac.toString(), "10.13.0.9",
                "[{\"id\":-1,\"switch_id\":" + switchB + ",\"port\":1}]", true, "[{\"id\":-1,\"ip\":\"198.51.100.9\"}]"), 200).at("/item/id").asLong();
        int[] answered = {RunningSpear.get().controller().getPacketOuts().size()};
        await("quality from answered pings", () -> {
            answerPings(answered, mac, 1);
            JsonNode item = call("GET", "sc/api/1/routers/" + id, null, 200).get("item");
            return item.get("_wan_cs_quality").asInt() == 100 && item.at("/wan_cs_items/0/_quality").asInt() == 100
                    && item.at("/wan_cs_items/0/_latency").asLong() <= 2000;
        });
        // the test flow (ICMP to the source address to the controller) is kept on every switch
        await("test flow installed", () -> testFlowOn(A));
        await(90, "quality history row", () -> {
            answerPings(answered, mac, 1);
            JsonNode values = call("GET", "sc/api/1/routers/" + id + "?action=chart&range=last1d", null, 200).at("/item/_chart/0/values");
            return values.size() > 0 && values.get(values.size() - 1).get("y").asInt() == 100;
        });
        String csv = RunningSpear.call("GET", "sc/api/1/routers/" + id + "/download_logs", null).body;
        assertTrue(csv, csv.contains(";\"100.0\""));
        call("DELETE", "sc/api/1/routers/" + id, null, 200);
        await("test flow removed", () -> !testFlowOn(A));
    }

    @Test
    public void unansweredPingsRateZeroAndAnOfflineRouterRatesZeroWhateverItsTest() throws Exception {
        long id = call("POST", "sc/api/1/routers", router("rtjobs-wan-silent", "02:0d:00:00:00:0a", "10.13.0.10",
                "[{\"id\":-1,\"switch_id\":" + switchB + ",\"port\":2}]", true, "[{\"id\":-1,\"ip\":\"198.51.100.10\"}]")
                .replace(":2000,", ":1,"), 200).at("/item/id").asLong();
        int before = RunningSpear.get().controller().getPacketOuts().size();
        await("ping sent", () -> answerPings(new int[]{before}, MacAddress.valueOf("02:0d:00:00:00:0a"), 0) > 0);
        Thread.sleep(300);   // ten times the max latency has passed: the sample counts as lost
        assertEquals(0, call("GET", "sc/api/1/routers/" + id, null, 200).at("/item/_wan_cs_quality").asInt());
        call("DELETE", "sc/api/1/routers/" + id, null, 200);

        // test off: 100 on the map; a router left without links is offline: 0
        long quiet = call("POST", "sc/api/1/routers", router("rtjobs-wan-off", "02:0d:00:00:00:0b", "10.13.0.11",
                "[{\"id\":-1,\"switch_id\":" + switchB + ",\"port\":2}]", false, "[]"), 200).at("/item/id").asLong();
        assertEquals(100, device(topology(), quiet).get("wan_cs_quality").asInt());
        call("PUT", "sc/api/1/routers/" + quiet, router("rtjobs-wan-off", "02:0d:00:00:00:0b", "10.13.0.11",
                "[]", false, "[]"), 200);
        assertEquals(0, device(topology(), quiet).get("wan_cs_quality").asInt());
        assertFalse(call("GET", "sc/api/1/routers/" + quiet, null, 200).at("/item/active").asBoolean());
        call("DELETE", "sc/api/1/routers/" + quiet, null, 200);
    }

    // ---- job 40: failover ------------------------------------------------------------------------------------

    @Test
    public void routersAndNosdnedgesFailOverWhenTheirMainSwitchLeavesAndReturnWithIt() throws Exception {
        String c = "00:00:00:00:00:00:0d:03";
        long switchC = connect(c, 1, 2);
        long switchD = connect("00:00:00:00:00:00:0d:04", 1, 2);
        String links = "[{\"id\":-1,\"name\":\"rtjobs_l1\",\"switch_id\":" + switchC + ",\"port\":%d},"
                + "{\"id\":-2,\"name\":\"rtjobs_l2\",\"switch_id\":" + switchD + ",\"port\":%d}]";
        JsonNode router = call("POST", "sc/api/1/routers", router("rtjobs-failover", "02:0d:00:00:00:0c", "10.13.0.12",
                String.format(links, 1, 1), false, "[]"), 200).get("item");
        JsonNode edge = call("POST", "sc/api/1/nosdnedges", "{\"data\":{\"name\":\"rtjobs-edge\",\"main_link\":-1,\"links\":"
                + String.format(links, 2, 2) + "}}", 200).get("item");
        long routerMain = router.get("main_link").asLong();
        long edgeMain = edge.get("main_link").asLong();
        assertEquals(routerMain, router.get("active_link").asLong());
        assertEquals(edgeMain, edge.get("active_link").asLong());
        // the link that is not the main one, of each
        long[] backups = {router.at("/links/0/id").asLong() ^ router.at("/links/1/id").asLong() ^ routerMain,
                edge.at("/links/0/id").asLong() ^ edge.at("/links/1/id").asLong() ^ edgeMain};

        RunningSpear.get().controller().removeSwitch(DataPathId.valueOf(c));
        await("failed over", () -> Arrays.equals(activeLinks(router, edge), backups));

        RunningSpear.get().controller().addSwitch(DataPathId.valueOf(c), Arrays.asList(1L, 2L), "rt switch");
        await("back on the main links", () -> Arrays.equals(activeLinks(router, edge), new long[]{routerMain, edgeMain}));

        call("DELETE", "sc/api/1/routers/" + router.get("id").asLong(), null, 200);
        call("DELETE", "sc/api/1/nosdnedges/" + edge.get("id").asLong(), null, 200);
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

    private static boolean testFlowOn(String dpid) throws Exception {
        return RunningSpear.get().controller().getFlowStats(DataPathId.valueOf(dpid), TableId.ALL).stream()
                .anyMatch(flow -> flow.getMatch().toString().contains("IPV4_DST=10.13.0.200"));
    }

    private static long[] activeLinks(JsonNode router, JsonNode edge) throws Exception {
        return new long[]{call("GET", "sc/api/1/routers/" + router.get("id").asLong(), null, 200).at("/item/active_link").asLong(),
                call("GET", "sc/api/1/nosdnedges/" + edge.get("id").asLong(), null, 200).at("/item/active_link").asLong()};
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
        return call("GET", "sc/api/1/topology/1", null, 200).get("item");
    }

    /** Connects the switch to the controller and answers its id once the program stored it. */
    private static long connect(String dpid, long... ports) throws Exception {
        java.util.List<Long> numbers = new java.util.ArrayList<>();
        for (long port : ports) {
            numbers.add(port);
        }
        RunningSpear.get().controller().addSwitch(DataPathId.valueOf(dpid), numbers, "rt switch");
        long[] id = new long[1];
        await("switch " + dpid + " stored", () -> {
            JsonNode items = call("GET", "sc/api/1/switches?sort=%7B%7D&filter=" + enc("{\"search\":\"" + dpid + "\"}"), null, 200).get("items");
            id[0] = items.size() == 1 && items.at("/0/active").asBoolean() ? items.at("/0/id").asLong() : 0;
            return id[0] > 0;
        });
        return id[0];
    }

    private static JsonNode call(String method, String path, String body, int status) throws Exception {
        RunningSpear.Reply reply = RunningSpear.call(method, path, body);
        assertEquals(method + " " + path + " -> " + reply, status, reply.status);
        return reply.body.isEmpty() ? JSON.createObjectNode() : JSON.readTree(reply.body);
    }

    private static String enc(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        await(30, what, condition);
    }

    private static void await(int seconds, String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            Thread.sleep(100);
        }
    }
}
