package com.beltalio.spear.web.networkmanager;

import com.beltalio.spear.RunningSpear;
import com.beltalio.spear.RunningSpear.Reply;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.TableId;
import controllerstub.ControllerStub;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;

import static com.beltalio.spear.RunningSpear.json;
import static com.beltalio.spear.RunningSpear.q;
import static com.beltalio.spear.RunningSpear.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The network-manager REST jobs (host isolation matrix, hosts, links, network settings, networks,
 * nosdnedges, paths) against the running program, on switches 00:..:0c:01..05 and links laid
 * through the host stand-in and found by topology discovery: S1:1-S2:1, S2:2-S3:1, S2:4-S4:1,
 * S4:2-S5:1.
 */
public class NetworkManagerJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DataPathId[] DPIDS = {dpid(1), dpid(2), dpid(3), dpid(4), dpid(5)};
    private static final long[][] CABLES = {{0, 1, 1, 1}, {1, 2, 2, 1}, {1, 4, 3, 1}, {3, 2, 4, 1}};
    private static final long[] SWITCH = new long[DPIDS.length];
    private static final long[] LINK = new long[CABLES.length];

    private static DataPathId dpid(int n) {
        return DataPathId.valueOf("00:00:00:00:00:00:0c:0" + n);
    }

    @BeforeClass
    public static void layTheNetwork() throws Exception {
        for (int i = 0; i < DPIDS.length; i++) {
            SWITCH[i] = RunningSpear.connectSwitch(DPIDS[i], 1L, 2L, 3L, 4L, 5L);
        }
        for (long[] c : CABLES) {
            RunningSpear.get().links().addLink(DPIDS[(int) c[0]], c[1], DPIDS[(int) c[2]], c[3]);
        }
        waitFor("the links in the topology", () -> {
            for (JsonNode link : json("GET", "sc/api/1/links?sort=" + q("{}"), null).get("items")) {
                for (int i = 0; i < CABLES.length; i++) {
                    LINK[i] = link.path("active").asInt() == 1 && ends(link, i) ? link.get("id").asLong() : LINK[i];
                }
            }
            return Arrays.stream(LINK).allMatch(id -> id > 0);
        });
    }

    private static boolean ends(JsonNode link, int cable) {
        String a = DPIDS[(int) CABLES[cable][0]] + "/" + CABLES[cable][1];
        String b = DPIDS[(int) CABLES[cable][2]] + "/" + CABLES[cable][3];
        String one = link.at("/cp1/dpid").asText() + "/" + link.at("/cp1/port_number").asText();
        String two = link.at("/cp2/dpid").asText() + "/" + link.at("/cp2/port_number").asText();
        return (one.equals(a) && two.equals(b)) || (one.equals(b) && two.equals(a));
    }

    @AfterClass
    public static void pullTheNetwork() throws Exception {
        ControllerStub host = RunningSpear.get();
        for (long[] c : CABLES) {
            host.links().removeLink(DPIDS[(int) c[0]], c[1], DPIDS[(int) c[2]], c[3]);
        }
        for (DataPathId dpid : DPIDS) {
            host.controller().removeSwitch(dpid);
        }
    }

    // ---- jobs --------------------------------------------------------------------------------------------

    @Test
    public void networksAreCreatedReadUpdatedListedAndDeleted() throws Exception {
        JsonNode created = json("POST", "sc/api/1/networks", network("nmnet_a", "10.12.0.0", "255.255.0.0")).get("item");
        long id = created.get("id").asLong();
        assertEquals("10.12.0.0", created.get("ip").asText());
        assertEquals(0, created.get("indicated_tree_id").asLong());

        JsonNode updated = json("PUT", "sc/api/1/networks/" + id, network("nmnet_b", "10.13.0.0", "255.255.0.0")).get("item");
        assertEquals(id, updated.get("id").asLong());
        assertEquals("nmnet_b", json("GET", "sc/api/1/networks/" + id, null).at("/item/name").asText());
        JsonNode listed = json("GET", "sc/api/1/networks?filter=" + q("{\"search\":\"nmnet_b\"}"), null).get("items");
        assertEquals(1, listed.size());
        assertEquals("10.13.0.0", listed.get(0).get("ip").asText());

        json("DELETE", "sc/api/1/networks/" + id, null);
        assertEquals(0, json("GET", "sc/api/1/networks?filter=" + q("{\"search\":\"nmnet_b\"}"), null).get("items").size());
    }

    @Test
    public void hostsAreStoredEditedListedBulkUpdatedExportedImportedAndUnstored() throws Exception {
        String mac1 = "02:0c:00:00:00:01";
        String mac2 = "02:0c:00:00:00:02";
        JsonNode created = json("POST", "sc/api/1/hosts", host(mac1, "nmhost_one")).get("item");
        assertEquals(mac1, created.get("mac").asText());
        assertEquals(1, created.get("db").asInt());
        json("POST", "sc/api/1/hosts", host(mac2, "nmhost_two"));

        assertEquals("nmhost_uno", json("PUT", "sc/api/1/hosts/" + mac1, host(mac1, "nmhost_uno")).at("/item/custom_name").asText());
        assertEquals("nmhost_uno", json("GET", "sc/api/1/hosts/" + mac1, null).at("/item/custom_name").asText());

        json("PUT", "sc/api/1/hosts", "{\"action\":\"update_checked\",\"id\":[\"" + mac1 + "\",\"" + mac2 + "\"],\"data\":{\"ban\":1}}");
        JsonNode listed = json("GET", "sc/api/1/hosts?sort=" + q("{\"field\":\"mac\",\"order\":false}")
                + "&filter=" + q("{\"search\":\"02:0c:00:00:00\",\"ban\":1}"), null).get("items");
        assertEquals(2, listed.size());
        assertEquals(mac1, listed.get(0).get("mac").asText());

        Reply export = RunningSpear.call("GET", "sc/api/1/hosts/export_to_file", null);
        assertEquals(200, export.status);
        assertTrue(export.body, export.body.contains("\"" + mac2 + "\";\"nmhost_two\""));

        upload(mac1 + ";nmhost_file\n" + mac2 + ";nmhost_kept\n", 0, 200);
        assertEquals("nmhost_uno", json("GET", "sc/api/1/hosts/" + mac1, null).at("/item/custom_name").asText());
        upload(mac1 + ";nmhost_file\n", 1, 200);
        assertEquals("nmhost_file", json("GET", "sc/api/1/hosts/" + mac1, null).at("/item/custom_name").asText());

        assertEquals("{}", RunningSpear.call("DELETE", "sc/api/1/hosts/" + mac1 + "?extra=" + q("{\"db\":true}"), null).body);
        json("DELETE", "sc/api/1/hosts?action=delete_checked&id=" + mac2, null);
        assertEquals("{}", RunningSpear.call("GET", "sc/api/1/hosts/" + mac1, null).body);
        assertEquals("{}", RunningSpear.call("GET", "sc/api/1/hosts/" + mac2, null).body);
    }

    @Test
    public void discoveredLinksAreListedRenamedAndAnInactiveOneDeleted() throws Exception {
        JsonNode listed = json("GET", "sc/api/1/links?sort=" + q("{\"field\":\"name\",\"order\":false}"), null).get("items");
        JsonNode link = null;
        for (JsonNode l : listed) {
            link = l.get("id").asLong() == LINK[0] ? l : link;
        }
        assertEquals(1, link.get("active").asInt());

        JsonNode renamed = json("PUT", "sc/api/1/links/" + LINK[0], "{\"data\":{\"name\":\"nmlink_12\",\"description\":\"s1 s2\"}}").get("item");
        assertEquals("nmlink_12", renamed.get("name").asText());
        assertEquals("s1 s2", json("GET", "sc/api/1/links/" + LINK[0], null).at("/item/description").asText());

        // an active link stays; once its cable is pulled it can go
        assertAlert(RunningSpear.call("DELETE", "sc/api/1/links/" + LINK[3], null), "GENERAL_ERROR.OBJECT_IN_USE_OR_ACTIVE");
        long[] c = CABLES[3];
        RunningSpear.get().links().removeLink(DPIDS[(int) c[0]], c[1], DPIDS[(int) c[2]], c[3]);
        waitFor("the link inactive", () -> json("GET", "sc/api/1/links/" + LINK[3], null).at("/item/active").asInt() == 0);
        assertEquals("{}", RunningSpear.call("DELETE", "sc/api/1/links/" + LINK[3], null).body);
    }

    @Test
    public void networkSettingsSwitchTrafficManagementAndHostLimits() throws Exception {
        int limit = json("GET", "sc/api/1/networksettings/host_limit", null).at("/item/host_limit").asInt();

        // stopped, the network manager takes its flows off the switches; started again, it puts them back
        int running = waitFor("flows on S1", () -> flows(0) > 1 ? flows(0) : null);
        assertEquals(0, json("PUT", "sc/api/1/networksettings/active", "{\"data\":{\"active\":0}}").at("/item/active").asInt());
        try {
            assertTrue(flows(0) < running);
        } finally {
            assertEquals(1, json("PUT", "sc/api/1/networksettings/active", "{\"data\":{\"active\":1}}").at("/item/active").asInt());
        }
        waitFor("the flows back on S1", () -> flows(0) >= running);

        assertEquals(limit + 1, json("PUT", "sc/api/1/networksettings/host_limit", "{\"data\":{\"host_limit\":" + (limit + 1) + "}}").at("/item/host_limit").asInt());
        assertEquals(limit + 1, json("GET", "sc/api/1/networksettings/host_limit", null).at("/item/host_limit").asInt());
        json("PUT", "sc/api/1/networksettings/host_limit", "{\"data\":{\"host_limit\":" + limit + "}}");
        // a tree of S1-S2 as the main tree shows on the dashboard until the main tree is AUTO again
        long tree = json("POST", "sc/api/1/trees", "{\"data\":{\"name\":\"nmtree\"}}").at("/item/id").asLong();
        json("PUT", "sc/api/1/trees/" + tree, "{\"action\":\"update_links\",\"data\":{\"links\":[" + LINK[0]
                + "],\"root\":{\"main\":" + SWITCH[0] + ",\"backup\":" + SWITCH[1] + "}}}");
        try {
            assertEquals(tree, json("PUT", "sc/api/1/networksettings/main_tree", "{\"data\":{\"main_tree_id\":" + tree + "}}").at("/item/main_tree_id").asLong());
            assertEquals("nmtree", json("GET", "sc/api/1/dashboard", null).at("/item/selected_tree").asText());
        } finally {
            assertEquals(0, json("PUT", "sc/api/1/networksettings/main_tree", "{\"data\":{\"main_tree_id\":0}}").at("/item/main_tree_id").asInt());
            json("DELETE", "sc/api/1/trees/" + tree, null);
        }
        assertEquals("AUTO", json("GET", "sc/api/1/dashboard", null).at("/item/selected_tree").asText());
    }

    @Test
    public void aNosdnedgeIsAttachedByTwoPortsEditedAndRemovedWithItsLinks() throws Exception {
        JsonNode created = json("POST", "sc/api/1/nosdnedges", edge("nmedge", -1, edgeLink(-1, "nme_a", 0, 3), edgeLink(-2, "nme_b", 1, 3))).get("item");
        long id = created.get("id").asLong();
        assertEquals(2, created.get("links").size());
        long mainLink = created.get("main_link").asLong();
        assertEquals("nme_a", json("GET", "sc/api/1/links/" + mainLink, null).at("/item/name").asText());

        // a nosdnedge link is not removed through the links resource
        assertAlert(RunningSpear.call("DELETE", "sc/api/1/links/" + mainLink, null), "GENERAL_ERROR.CANNOT_REMOVE_NOSDNEDGE_LINK");

        JsonNode edited = json("PUT", "sc/api/1/nosdnedges/" + id, edge("nmedge_x", mainLink, edgeLink(mainLink, "nme_a", 0, 3))).get("item");
        assertEquals("nmedge_x", edited.get("name").asText());
        assertEquals(1, edited.get("links").size());
        assertEquals(0, json("GET", "sc/api/1/links?sort=" + q("{}") + "&filter=" + q("{\"search\":\"nme_b\"}"), null).get("items").size());
        boolean listed = false;
        for (JsonNode e : json("GET", "sc/api/1/nosdnedges?filter=" + q("{\"search\":\"nmedge_x\"}"), null).get("items")) {
            listed |= e.get("id").asLong() == id;
        }
        assertTrue(listed);

        assertEquals("{}", RunningSpear.call("DELETE", "sc/api/1/nosdnedges/" + id, null).body);
        assertEquals(0, json("GET", "sc/api/1/nosdnedges?filter=" + q("{\"search\":\"nmedge_x\"}"), null).get("items").size());
    }

    @Test
    public void aPathIsNamedGivenAChainOfLinksRenamedListedAndDeleted() throws Exception {
        long id = json("POST", "sc/api/1/paths", "{\"data\":{\"name\":\"nmpath\",\"description\":\"p\"}}").at("/item/id").asLong();
        JsonNode path = json("PUT", "sc/api/1/paths/" + id, "{\"action\":\"update_links\",\"data\":{\"links\":[" + LINK[0] + "," + LINK[1] + "]}}").get("item");
        assertEquals(2, path.get("links").size());
        assertEquals("nmpath_x", json("PUT", "sc/api/1/paths/" + id, "{\"data\":{\"name\":\"nmpath_x\"}}").at("/item/name").asText());
        assertEquals(2, json("GET", "sc/api/1/paths/" + id, null).at("/item/links").size());
        JsonNode listed = json("GET", "sc/api/1/paths?filter=" + q("{\"search\":\"nmpath_x\"}"), null).get("items");
        assertEquals(1, listed.size());
        assertEquals("{}", RunningSpear.call("DELETE", "sc/api/1/paths/" + id, null).body);
        assertEquals(0, json("GET", "sc/api/1/paths?filter=" + q("{\"search\":\"nmpath_x\"}"), null).get("items").size());
    }

    // ---- rules -------------------------------------------------------------------------------------------

    @Test
    public void networkRequestsAreCheckedForFormatHostBitsAndDuplicates() throws Exception {
        assertForm(RunningSpear.call("POST", "sc/api/1/networks", "{\"data\":{\"ip\":\"10.15.0.300\",\"ipmask\":\"255.255.0.0\"}}"),
                "name", "FORM_ERROR.MISSING_VALUE", "ip", "FORM_ERROR.INVALID_FORMAT");
        assertForm(RunningSpear.call("POST", "sc/api/1/networks", network("nmnet_bad", "10.15.1.0", "255.255.0.0")),
                "ip", "FORM_ERROR.INVALID_NETWORK_ADDRESS");
        long id = json("POST", "sc/api/1/networks", network("nmnet_dup", "10.15.0.0", "255.255.0.0")).at("/item/id").asLong();
        assertForm(RunningSpear.call("POST", "sc/api/1/networks", network("nmnet_dup2", "10.15.0.0", "255.255.0.0")),
                "ip", "FORM_ERROR.ALREADY_EXIST", "ipmask", "FORM_ERROR.ALREADY_EXIST");
        // the network may keep its own address on update
        json("PUT", "sc/api/1/networks/" + id, network("nmnet_dup", "10.15.0.0", "255.255.0.0"));
        json("DELETE", "sc/api/1/networks/" + id, null);
    }

    @Test
    public void isolationAndHostRequestsAreChecked() throws Exception {
        assertForm(RunningSpear.call("PUT", "sc/api/1/hostisolationmap/1", "{\"data\":{\"x\":1,\"isolation\":true}}"), "y", null);

        assertForm(RunningSpear.call("POST", "sc/api/1/hosts", "{\"data\":{\"mac\":\"02:0c:00:00:01\"}}"),
                "mac", "FORM_ERROR.INVALID_FORMAT", "indicated_tree_id", "FORM_ERROR.MISSING_VALUE");
        String mac = "02:0c:00:00:00:03";
        json("POST", "sc/api/1/hosts", host(mac, "nmhost_three"));
        assertForm(RunningSpear.call("POST", "sc/api/1/hosts", host(mac, "nmhost_again")), "mac", "FORM_ERROR.ALREADY_EXIST");
        assertEquals(501, RunningSpear.call("PUT", "sc/api/1/hosts", "{\"action\":\"update_some\",\"data\":{}}").status);
        assertEquals(501, RunningSpear.call("DELETE", "sc/api/1/hosts?action=delete_some", null).status);
        String badFile = upload(mac + ";nmhost_file\nnot-a-mac;x\n", 1, 422);
        assertEquals("GENERAL_ERROR.INVALID_FORMAT", JSON.readTree(badFile).get("upload_error").asText());
        assertEquals("nmhost_three", json("GET", "sc/api/1/hosts/" + mac, null).at("/item/custom_name").asText());
        assertEquals("{\"item\":{}}", RunningSpear.call("GET", "sc/api/1/hosts?action=get_by_mac&mac=nonsense", null).body);
        json("DELETE", "sc/api/1/hosts/" + mac + "?extra=" + q("{\"db\":true}"), null);
    }

    @Test
    public void linkSettingsAndPathRequestsAreChecked() throws Exception {
        assertForm(RunningSpear.call("PUT", "sc/api/1/links/" + LINK[1], "{\"data\":{\"description\":\"x\"}}"), "name", "FORM_ERROR.MISSING_VALUE");
        assertForm(RunningSpear.call("PUT", "sc/api/1/networksettings/host_limit", "{\"data\":{\"host_limit\":-1}}"), "host_limit", "FORM_ERROR.TOO_SMALL");
        assertForm(RunningSpear.call("PUT", "sc/api/1/networksettings/host_limit_per_port", "{\"data\":{\"host_limit_per_port\":1000000}}"),
                "host_limit_per_port", "FORM_ERROR.TOO_BIG");

        assertForm(RunningSpear.call("POST", "sc/api/1/paths", "{\"data\":{\"description\":\"p\"}}"), "name", "FORM_ERROR.MISSING_VALUE");
        long id = json("POST", "sc/api/1/paths", "{\"data\":{\"name\":\"nmpath_rules\"}}").at("/item/id").asLong();
        // no links, and a star of three links at S2, are no path; the stored links stay as they were
        for (String links : new String[] {"", LINK[0] + "," + LINK[1] + "," + LINK[2]}) {
            Reply reply = RunningSpear.call("PUT", "sc/api/1/paths/" + id, "{\"action\":\"update_links\",\"data\":{\"links\":[" + links + "]}}");
            assertEquals(reply.toString(), 422, reply.status);
            assertEquals("{\"errors\":{\"text\":[\"GENERAL_ERROR.INVALID_PATH\"]}}", reply.body);
        }
        assertEquals(0, json("GET", "sc/api/1/paths/" + id, null).at("/item/links").size());
        json("DELETE", "sc/api/1/paths/" + id, null);
    }

    @Test
    public void nosdnedgeRequestsAreCheckedForLinksAndPorts() throws Exception {
        assertForm(RunningSpear.call("POST", "sc/api/1/nosdnedges", edge("nmedge_r", -1)), "_error", "GENERAL_ERROR.MISSING_LINKS");
        // S1 port 1 carries a link that a path uses; port 0 is none; a port twice is repeated
        long path = json("POST", "sc/api/1/paths", "{\"data\":{\"name\":\"nmpath_edge\"}}").at("/item/id").asLong();
        json("PUT", "sc/api/1/paths/" + path, "{\"action\":\"update_links\",\"data\":{\"links\":[" + LINK[0] + "]}}");
        JsonNode links = form(RunningSpear.call("POST", "sc/api/1/nosdnedges",
                edge("nmedge_r", -1, edgeLink(-1, "nme_r1", 0, 1), edgeLink(-2, "nme_r2", 2, 0)))).get("links");
        json("DELETE", "sc/api/1/paths/" + path, null);
        assertEquals("FORM_ERROR.PORT_USED_IN_OTHER_OBJECT", links.at("/-1/switchport").asText());
        assertEquals("FORM_ERROR.MISSING_VALUE", links.at("/-2/switchport").asText());
        links = form(RunningSpear.call("POST", "sc/api/1/nosdnedges",
                edge("nmedge_r", -1, edgeLink(-1, "nme_r1", 2, 5), edgeLink(-2, "nme_r2", 2, 5)))).get("links");
        assertEquals("FORM_ERROR.REPEATED", links.at("/-2/switchport").asText());
        assertFalse(links.has("-1"));
    }

    // ---- helpers -----------------------------------------------------------------------------------------

    /** How many flows the switch (index into DPIDS) holds. */
    private static int flows(int sw) throws Exception {
        return RunningSpear.get().controller().getFlowStats(DPIDS[sw], TableId.ALL).size();
    }

    private static JsonNode form(Reply reply) throws Exception {
        assertEquals(reply.toString(), 422, reply.status);
        return JSON.readTree(reply.body).at("/errors/form");
    }

    /** 422 with these form errors (field, code; a null code only asks for the field). */
    private static void assertForm(Reply reply, String... fieldsAndCodes) throws Exception {
        JsonNode form = form(reply);
        for (int i = 0; i < fieldsAndCodes.length; i += 2) {
            assertTrue(reply.body, form.has(fieldsAndCodes[i]));
            if (fieldsAndCodes[i + 1] != null) {
                assertEquals(reply.body, fieldsAndCodes[i + 1], form.get(fieldsAndCodes[i]).asText());
            }
        }
    }

    private static void assertAlert(Reply reply, String alert) throws Exception {
        assertEquals(reply.toString(), 422, reply.status);
        assertEquals(alert, JSON.readTree(reply.body).at("/errors/alert").asText());
    }

    private static String network(String name, String ip, String mask) {
        return "{\"data\":{\"name\":\"" + name + "\",\"ip\":\"" + ip + "\",\"ipmask\":\"" + mask
                + "\",\"use_indicated_tree\":0,\"indicated_tree_id\":0}}";
    }

    private static String host(String mac, String customName) {
        return "{\"data\":{\"mac\":\"" + mac + "\",\"custom_name\":\"" + customName + "\",\"important\":1,\"indicated_tree_id\":0}}";
    }

    private static String edge(String name, long mainLink, String... links) {
        return "{\"data\":{\"name\":\"" + name + "\",\"description\":\"e\",\"main_link\":" + mainLink
                + ",\"links\":[" + String.join(",", links) + "]}}";
    }

    /** A nosdnedge link to port of switch number sw (index into SWITCH; port 0 means none). */
    private static String edgeLink(long id, String name, int sw, long port) {
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"switch_id\":" + SWITCH[sw] + ",\"port\":" + port + "}";
    }

    /** Multipart upload of a hosts CSV file with data[overwrite]; the reply must have the status. */
    private static String upload(String csv, int overwrite, int expectedStatus) throws Exception {
        Reply reply = RunningSpear.call("POST", "sc/api/1/hosts/import_from_file", "--nmBoundary\r\nContent-Disposition: form-data; name=\"data[overwrite]\"\r\n\r\n"
                + overwrite + "\r\n--nmBoundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"hosts.csv\"\r\nContent-Type: text/csv\r\n\r\n"
                + csv + "\r\n--nmBoundary--\r\n", "multipart/form-data; boundary=nmBoundary");
        assertEquals(reply.toString(), expectedStatus, reply.status);
        return reply.body;
    }
}
