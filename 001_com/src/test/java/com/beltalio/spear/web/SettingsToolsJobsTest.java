package com.beltalio.spear.web;

import com.beltalio.spear.RunningSpear;
import com.beltalio.spear.RunningSpear.Reply;
import com.beltalio.spear.config.SpearConfig;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.TableId;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.fasterxml.jackson.databind.JsonNode;
import controllerstub.ControllerStub;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import javax.xml.bind.DatatypeConverter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.beltalio.spear.RunningSpear.json;
import static com.beltalio.spear.RunningSpear.q;
import static com.beltalio.spear.RunningSpear.refused;
import static com.beltalio.spear.RunningSpear.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Dashboard, licence, port statistics, settings, shared lookups, switch/port naming and tools, through the REST
 * API of the running program, with one switch of this class connected at the host stand-in.
 */
public class SettingsToolsJobsTest {

    private static final DataPathId DPID = DataPathId.valueOf("00:00:00:00:00:00:0b:01");
    private static final int LOOPING_LOCK_PRIORITY = SpearConfig.getUpgradeLockPriority();
    private static ControllerStub host;
    private static long switchId;

    @BeforeClass
    public static void connectSwitch() throws Exception {
        host = RunningSpear.get();
        switchId = RunningSpear.connectSwitch(DPID, 1L, 2L, 3L);
    }

    @AfterClass
    public static void disconnectSwitch() {
        host.controller().removeSwitch(DPID);
    }

    static boolean logged(String text) throws Exception {
        // the log list ends at the current whole second, so an entry of this second shows a moment later
        return waitFor(text, () -> json("GET", "sc/api/1/logs?filter=" + q("{\"search\":\"" + text + "\"}"), null).get("items").size() > 0);
    }

    static long flowsWithPriority(int priority) {
        return host.controller().getFlowStats(DPID, TableId.ALL).stream().filter(f -> f.getPriority() == priority).count();
    }

    @Test
    public void dashboardShowsTheNetworkAndResetsTheTopologyCounter() throws Exception {
        JsonNode item = json("GET", "sc/api/1/dashboard", null).get("item");
        // the switch counts are those of the stored switches and of the active ones; the limits are the network settings'
        JsonNode switches = json("GET", "sc/api/1/switches?sort=%7B%7D", null).get("items");
        assertEquals(switches.size(), item.get("switches_all").asInt());
        int active = 0;
        for (JsonNode sw : switches) {
            active += sw.get("active").asBoolean() ? 1 : 0;
        }
        assertEquals(active, item.get("switches_active").asInt());
        assertTrue(active >= 1);
        JsonNode network = json("GET", "sc/api/1/networksettings/host_limit", null).get("item");
        assertEquals(network.get("host_limit").asInt(), item.get("max_host_count").asInt());
        assertEquals(network.get("host_limit_per_port").asInt(), item.get("max_host_count_per_port").asInt());
        assertEquals(0, item.get("remote_access_ssh_connected").asInt());

        json("PUT", "sc/api/1/dashboard", "{\"action\":\"topo_changes_counter_reset\"}");
        assertEquals(0, json("GET", "sc/api/1/dashboard", null).get("item").get("topo_changes_counter").asInt());
        assertTrue(logged("Topology changes counter has been reset"));
    }

    @Test
    public void licenceShowsTheTrialAndRefusesKeys() throws Exception {
        assertEquals(401, RunningSpear.call("GET", "sc/api/1/licence", null, false).status);
        JsonNode licence = json("GET", "sc/api/1/licence", null).get("item");
        assertTrue(licence.get("trial").asBoolean());
        assertFalse(licence.get("expired").asBoolean() || licence.get("support").asBoolean());
        // the installation trial: at most 14 days from the first start
        long trialLeft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(licence.get("expiration_date").asText()).getTime() - System.currentTimeMillis();
        assertTrue(trialLeft > 0 && trialLeft <= 14 * 86400000L);

        // without the public key resource no key passes: one of signature length with a body, one not in hex
        String signed = DatatypeConverter.printHexBinary((new String(new char[350]).replace('\0', 'A')
                + "{\"number\":\"1\",\"customer\":\"c\",\"expirationDate\":4102444800,\"trial\":false,\"features\":[]}").getBytes("UTF-8"));
        for (String key : Arrays.asList(signed, "zz")) {
            assertEquals("FORM_ERROR.INVALID_KEY",
                    refused("PUT", "sc/api/1/licence", "{\"data\":{\"key\":\"" + key + "\"}}").get("form").get("key").asText());
        }
        assertEquals("FORM_ERROR.MISSING_VALUE", refused("PUT", "sc/api/1/licence", "{\"data\":{\"key\":\"\"}}").get("form").get("key").asText());
        assertTrue(json("GET", "sc/api/1/licence", null).get("item").get("trial").asBoolean());
    }

    @Test
    public void portInfosListThePortsOfTheSwitchFilteredSortedAndPaged() throws Exception {
        // the switch by its first name (model and address) or by the one the naming test gives it
        String filter = q("{\"search\":\"127.0.11.1,st-core\"}");
        JsonNode all = waitFor("the ports", () -> {
            JsonNode node = json("GET", "sc/api/1/portinfos?sort=%7B%7D&filter=" + filter, null);
            return node.get("items").size() == 3 ? node : null;
        });
        JsonNode row = all.get("items").get(0);
        assertTrue(row.get("port_label").asText().startsWith("eth"));
        assertTrue(row.get("state").asBoolean());

        JsonNode sorted = json("GET", "sc/api/1/portinfos?filter=" + filter + "&sort=" + q("{\"field\":\"switch\",\"order\":false}")
                + "&pagination=" + q("{\"page\":9,\"limit\":2}"), null);
        assertEquals(1, sorted.get("items").size());
        assertEquals(1, sorted.get("pagination").get("page").asInt());
        assertEquals(3, sorted.get("pagination").get("all").asInt());
    }

    @Test
    public void namesGivenToSwitchAndPortShowInTheLists() throws Exception {
        JsonNode ports = json("GET", "sc/api/1/switchmanager/shared?action=select_ports&switch_id=" + DPID, null).get("items");
        assertEquals(3, ports.size());
        assertEquals("Port #1", ports.get(0).get("name").asText());
        assertEquals(0, json("GET", "sc/api/1/switchmanager/shared?action=select_ports&switch_id=00:00:00:00:00:00:0a:99", null).get("items").size());
        assertEquals(501, RunningSpear.call("GET", "sc/api/1/switchmanager/shared?action=nothing", null).status);
        assertEquals(501, RunningSpear.call("POST", "sc/api/1/switchmanager/shared", "{\"params\":{}}").status);

        json("POST", "sc/api/1/switchmanager/shared", "{\"params\":{\"action\":\"set_switch_name\",\"switchDPID\":\"" + DPID + "\",\"name\":\"st-core\"}}");
        json("POST", "sc/api/1/switchmanager/shared",
                "{\"params\":{\"action\":\"set_port_name\",\"switchDPID\":\"" + DPID + "\",\"portNumber\":2,\"name\":\"st-uplink\"}}");

        // Port infos take the new names on their next refresh.
        JsonNode named = waitFor("the named port", () -> {
            JsonNode items = json("GET", "sc/api/1/portinfos?sort=%7B%7D&filter=" + q("{\"search\":\"st-uplink\"}"), null).get("items");
            return items.size() == 1 && items.get(0).get("switch").asText().equals("st-core") ? items : null;
        });
        assertEquals("st-core", named.get(0).get("switch").asText());
        assertEquals(2, named.get(0).get("port_number").asInt());
        String switches = json("GET", "sc/api/1/shared?action=select_switchports", null).get("items").toString();
        assertTrue(switches, switches.contains("\"id\":" + switchId + ",\"type\":\"switch\",\"name\":\"st-core\"") && switches.contains("\"name\":\"st-uplink\""));
        String names = json("GET", "sc/api/1/switchmanager/shared?action=switch_names", null) + " " + json("GET", "sc/api/1/switchmanager/shared?action=port_names", null);
        assertTrue(names, names.contains("\"name\":\"st-core\"") && names.contains("\"portNumber\":2,\"name\":\"st-uplink\""));
        json("POST", "sc/api/1/switchmanager/shared", "{\"params\":{\"action\":\"set_port_name\",\"switchDPID\":\"" + DPID + "\",\"portNumber\":2}}");
        assertFalse(json("GET", "sc/api/1/switchmanager/shared?action=port_names", null).toString().contains("st-uplink"));
    }

    @Test
    public void sharedListsAndNetworkStopAndStart() throws Exception {
        JsonNode ports = json("GET", "sc/api/1/shared?action=select_ports&switch_id=" + switchId, null).get("items");
        assertEquals(3, ports.size());
        assertEquals("eth3", ports.get(2).get("label").asText());
        JsonNode details = json("GET", "sc/api/1/shared?action=controller_details", null).get("item");
        assertFalse(details.has("lock_message"));
        assertFalse(details.get("app_version").asText().isEmpty());
        assertEquals(501, RunningSpear.call("GET", "sc/api/1/shared?action=nothing", null).status);
        assertTrue(RunningSpear.call("GET", "sc/api/1/shared/flow", null).body.contains(DPID.toString()));

        waitFor("flows", () -> host.controller().getFlowStats(DPID, TableId.ALL).size() > 1);
        int running = host.controller().getFlowStats(DPID, TableId.ALL).size();
        json("GET", "sc/api/1/shared/stop", null);
        try {
            assertTrue(host.controller().getFlowStats(DPID, TableId.ALL).size() < running);
        } finally {
            json("GET", "sc/api/1/shared/start", null);
        }
        waitFor("flows", () -> host.controller().getFlowStats(DPID, TableId.ALL).size() > 0);
    }

    @Test
    public void smtpSettingsAreCheckedAndTheTestMailArrives() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        try {
            smtp.setUser("st@example.com", "st", "secret");
            int port = smtp.getSmtp().getPort();
            String data = "\"smtpServerName\":\"127.0.0.1\",\"smtpUserName\":\"st\",\"smtpPassword\":\"secret\",\"smtpServerPort\":";
            JsonNode form = refused("PUT", "sc/api/1/settings/sendmail", "{\"data\":{" + data + port + ",\"emailAddress\":\"st\"}}").get("form");
            assertEquals("FORM_ERROR.INVALID_FORMAT", form.get("emailAddress").asText());
            int closed;
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                closed = socket.getLocalPort();
            }
            String alert = refused("PUT", "sc/api/1/settings/sendmail",
                    "{\"data\":{" + data + closed + ",\"emailAddress\":\"st@example.com\"}}").get("alert").asText();
            assertTrue(alert, alert.contains("Connection refused"));
            assertNotEquals(closed, json("GET", "sc/api/1/settings/sendmail", null).get("item").get("smtpServerPort").asInt());

            JsonNode item = json("PUT", "sc/api/1/settings/sendmail", "{\"data\":{" + data + port + ",\"emailAddress\":\"st@example.com\"}}").get("item");
            assertEquals(port, item.get("smtpServerPort").asInt());
            assertEquals("FORM_ERROR.INVALID_FORMAT", refused("PUT", "sc/api/1/settings/sendmail",
                    "{\"action\":\"test_sendmail\",\"data\":{\"email\":\"x\"}}").get("form").get("email").asText());
            assertEquals("{}", RunningSpear.call("PUT", "sc/api/1/settings/sendmail", "{\"action\":\"test_sendmail\",\"data\":{\"email\":\"admin@st.example.org\"}}").body);
            assertTrue(smtp.waitForIncomingEmail(30000, 1));
            javax.mail.internet.MimeMessage mail = smtp.getReceivedMessagesForDomain("st.example.org")[0];
            assertEquals("st@example.com", mail.getFrom()[0].toString());
            assertEquals("Test mail", mail.getSubject());
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void dhcpAndDnsServerListsAreValidatedAndStored() throws Exception {
        String path = "sc/api/1/settings/dhcp_snooping";
        JsonNode servers = json("PUT", path, "{\"data\":{\"servers\":[{\"id\":0,\"ip\":\"10.11.0.1\",\"switch_id\":" + switchId + ",\"port\":1},"
                + "{\"id\":0,\"ip\":\"10.11.0.2\",\"switch_id\":" + switchId + ",\"port\":2}]}}").get("item").get("servers");
        assertEquals(2, servers.size());
        long kept = servers.get(1).get("id").asLong();
        servers = json("PUT", path, "{\"data\":{\"servers\":[{\"id\":" + kept + ",\"ip\":\"10.11.0.3\",\"switch_id\":" + switchId + ",\"port\":3}]}}")
                .get("item").get("servers");
        assertEquals(1, servers.size());
        assertEquals(kept, servers.get(0).get("id").asLong());
        assertEquals("10.11.0.3", json("GET", path, null).get("item").get("servers").get(0).get("ip").asText());
        JsonNode errors = refused("PUT", path, "{\"data\":{\"servers\":[{\"id\":5,\"ip\":\"10.11.0.300\",\"switch_id\":" + switchId + ",\"port\":0}]}}")
                .get("form").get("servers").get("5");
        assertEquals("FORM_ERROR.INVALID_FORMAT", errors.get("ip").asText());
        assertEquals("FORM_ERROR.MISSING_VALUE", errors.get("switchport").asText());

        assertTrue(json("PUT", path, "{\"action\":\"set_active\",\"data\":{\"active\":true}}").get("item").get("active").asBoolean());
        assertTrue(logged("DHCP snooping turned on"));
        assertFalse(json("PUT", path, "{\"action\":\"set_active\",\"data\":{\"active\":false}}").get("item").get("active").asBoolean());
        json("PUT", path, "{\"data\":{\"servers\":[]}}");

        String dns = "sc/api/1/settings/dns_whitelisting";
        assertEquals("10.11.0.53", json("PUT", dns, "{\"data\":{\"servers\":[{\"id\":0,\"ip\":\"10.11.0.53\"}]}}")
                .get("item").get("servers").get(0).get("ip").asText());
        assertEquals("FORM_ERROR.MISSING_VALUE", refused("PUT", dns, "{\"data\":{\"servers\":[{\"id\":0,\"ip\":\"\"}]}}")
                .get("form").get("servers").get("0").get("ip").asText());
        assertEquals(0, json("PUT", dns, "{\"data\":{\"servers\":[]}}").get("item").get("servers").size());
    }

    @Test
    public void remoteAccessAndStormBlockerSettingsAreValidatedAndStored() throws Exception {
        JsonNode form = refused("PUT", "sc/api/1/settings/remoteaccess", "{\"data\":{\"server\":\"\",\"user\":\"st\"}}").get("form");
        assertEquals("FORM_ERROR.MISSING_VALUE", form.get("server").asText());
        assertFalse(form.has("user"));
        JsonNode item = json("PUT", "sc/api/1/settings/remoteaccess",
                "{\"data\":{\"server\":\"127.0.0.1\",\"server_port\":2222,\"user\":\"st\",\"ssh_port_local\":22,\"ssh_port_remote\":10022}}").get("item");
        assertEquals(2222, item.get("server_port").asInt());
        assertEquals(10022, json("GET", "sc/api/1/settings/remoteaccess", null).get("item").get("ssh_port_remote").asInt());
        assertFalse(item.get("active").asBoolean());

        for (String blocker : Arrays.asList("arp", "dns", "dhcp")) {
            String path = "sc/api/1/settings/storm_" + blocker + "_blocker";
            form = refused("PUT", path, "{\"data\":{\"max_per_sec\":99,\"timeout\":\"x\"}}").get("form");
            assertEquals("FORM_ERROR.TOO_SMALL", form.get("max_per_sec").asText());
            assertEquals("FORM_ERROR.INVALID_FORMAT", form.get("timeout").asText());
            item = json("PUT", path, "{\"data\":{\"max_per_sec\":777,\"timeout\":17}}").get("item");
            assertEquals(blocker, 777, item.get("max_per_sec").asInt());
            assertEquals(17, json("GET", path, null).get("item").get("timeout").asInt());
        }
        assertTrue(logged("DHCP storm blocker changed to: 777/sec., 17 sec."));
        json("PUT", "sc/api/1/settings/storm_arp_blocker", "{\"data\":{\"max_per_sec\":500,\"timeout\":10}}");
    }

    @Test
    public void toolsLockTheSwitchesAndDumpTheDatabaseAndLog() throws Exception {
        // two cables to a second switch make a loop; the looping lock blocks the link ports off the tree
        DataPathId second = DataPathId.valueOf("00:00:00:00:00:00:0b:02");
        host.controller().addSwitch(second, Arrays.asList(1L, 2L), "st switch");
        host.links().addLink(DPID, 2, second, 1);
        host.links().addLink(DPID, 3, second, 2);
        try {
            waitFor("both cables in the topology", () -> {
                for (JsonNode sw : json("GET", "sc/api/1/shared?action=select_switchports", null).get("items")) {
                    if (sw.get("id").asLong() == switchId) {
                        return sw.get("ports").findValuesAsText("_connected_to").stream().filter(end -> !end.isEmpty()).count() == 2;
                    }
                }
                return false;
            });
            assertTrue(json("PUT", "sc/api/1/tools/looping_lock", "{\"data\":{\"active\":true}}").get("item").get("active").asBoolean());
            assertEquals(1, flowsWithPriority(LOOPING_LOCK_PRIORITY));
        } finally {
            assertFalse(json("PUT", "sc/api/1/tools/looping_lock", "{\"data\":{\"active\":false}}").get("item").get("active").asBoolean());
            host.links().removeLink(DPID, 2, second, 1);
            host.links().removeLink(DPID, 3, second, 2);
            host.controller().removeSwitch(second);
        }
        waitFor("the looping lock flow off the switch", () -> flowsWithPriority(LOOPING_LOCK_PRIORITY) == 0);

        JsonNode dump = json("GET", "sc/api/1/tools/downloaddbjson", null);
        assertEquals("dump_json", dump.get("code").asText());
        assertTrue(dump.get("switches").toString().contains(DPID.toString()));
        // the dump, with a name put in front of this switch's, read back
        String file = dump.toString().replace("\"dpid\":\"" + DPID + "\",\"name\":\"", "\"dpid\":\"" + DPID + "\",\"name\":\"st-imported");
        String upload = "--stB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"dump.json\"\r\nContent-Type: application/json\r\n\r\n";
        assertEquals(200, RunningSpear.call("POST", "sc/api/1/tools/importdbjson", upload + file + "\r\n--stB--\r\n", "multipart/form-data; boundary=stB").status);
        assertTrue(json("GET", "sc/api/1/switchmanager/shared?action=switch_names", null).toString().contains("st-imported"));
        assertEquals(200, RunningSpear.call("POST", "sc/api/1/tools/importdbjson", upload + dump + "\r\n--stB--\r\n", "multipart/form-data; boundary=stB").status);
        assertTrue(RunningSpear.call("POST", "sc/api/1/tools/importdbjson", upload + "not json\r\n--stB--\r\n", "multipart/form-data; boundary=stB").body
                .contains("GENERAL_ERROR.INVALID_FORMAT"));
        assertTrue(RunningSpear.call("GET", "sc/api/1/tools/downloaddbsql", null).body.contains("PostgreSQL database dump"));

        json("PUT", "sc/api/1/dashboard", "{\"action\":\"topo_changes_counter_reset\"}");
        Reply log = RunningSpear.call("GET", "sc/api/1/tools/download_spear_log", null);
        assertEquals(200, log.status);
        assertTrue(log.body.contains("Topology changes counter has been reset"));
        assertEquals(200, RunningSpear.call("DELETE", "sc/api/1/tools/delete_spear_log", null).status);
    }
}
