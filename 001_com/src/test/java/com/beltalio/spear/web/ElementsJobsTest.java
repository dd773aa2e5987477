package com.beltalio.spear.web;

import com.beltalio.spear.RunningSpear;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.domain.entity.Settings;
import com.beltalio.spear.springproxy.SpearSpringProxy;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.TcpUdpPort;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.Udp;
import com.hp.util.pkt.UnknownProtocol;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import controllerstub.ControllerStub;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import javax.mail.internet.MimeMessage;

import static com.beltalio.spear.RunningSpear.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The network programming elements through the REST API (actions, conditions, schedulers, triggers,
 * state history, event log) and the element checker that turns them into flows, log entries and
 * state changes on the running program.
 */
public class ElementsJobsTest {

    private static final DataPathId SWITCH = DataPathId.valueOf("00:00:00:00:00:00:0a:01");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Element names carry this run's mark in place of '$': the database outlives the runs. */
    private static final String RUN = "x" + System.currentTimeMillis() % 10000000L;
    private static Long switchId;

    private static String q(String json) throws Exception {
        return RunningSpear.q(json.replace('\'', '"').replace("$", RUN));
    }

    private static JsonNode call(int status, String method, String path, String body) throws Exception {
        RunningSpear.Reply reply = RunningSpear.call(method, path, body == null ? null : body.replace('\'', '"').replace("$", RUN));
        assertEquals(method + " " + path + " " + body + " -> " + reply, status, reply.status);
        return reply.body.isEmpty() ? null : MAPPER.readTree(reply.body.replace(RUN, "$"));
    }

    private static JsonNode ok(String method, String path, String body) throws Exception {
        return call(200, method, path, body);
    }

    /** The form errors of a refused request (422). */
    private static JsonNode form(String method, String path, String body) throws Exception {
        return call(422, method, path, body).get("errors").get("form");
    }

    private static String alert(String method, String path, String body) throws Exception {
        return call(422, method, path, body).get("errors").get("alert").asText();
    }

    private static long create(String resource, String data) throws Exception {
        return ok("POST", "sc/api/1/" + resource, "{'data':" + data + "}").get("item").get("id").asLong();
    }

    private static JsonNode item(String resource, long id) throws Exception {
        return ok("GET", "sc/api/1/" + resource + "/" + id, null).get("item");
    }

    private static List<String> names(String resource, String search) throws Exception {
        return filtered(resource, "{'search':'" + search + "'}");
    }

    private static List<String> filtered(String resource, String filter) throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonNode item : ok("GET", "sc/api/1/" + resource + "?filter=" + q(filter), null).get("items")) {
            names.add(item.get("name").asText());
        }
        return names;
    }

    /** Database id of this class's switch, connected once and taken in by topology discovery. */
    private static synchronized long switchId() throws Exception {
        if (switchId == null) {
            switchId = RunningSpear.connectSwitch(SWITCH, 1L, 2L, 3L);
        }
        return switchId;
    }

    private static MBodyFlowStats flow(long cookie) throws Exception {
        return RunningSpear.flow(SWITCH, cookie);
    }

    @Test
    public void enabledAddFlowActionBecomesAFlowOnItsSwitchAndCopiesItsPacketsToTheVlanUntilItIsDisabled() throws Exception {
        long sw = switchId();
        long id = create("actions", "{'name':'np$_flow','type':'ADD_FLOW','enabled':1,'alwaysactive':1,'switchID':" + sw
                + ",'priority':1234,'table':0,'matchDstIP':'10.10.0.1','transportProtocol':'UDP','matchDstPort':5000,'flowActionTypes':"
                + "[{'type':'SET_DEST_MAC','setDestMAC':'00:00:00:00:0a:0b'},{'type':'FORWARD','outputPortNumber':2},{'type':'COPY_PACKET_TO_VLAN','newVlan':42}]}");
        JsonNode listed = ok("GET", "sc/api/1/actions?filter=" + q("{'search':'NP$_FLOW'}") + "&pagination=" + q("{'page':3,'limit':10}"), null);
        assertEquals(1, listed.get("items").size());
        assertEquals(0, listed.get("pagination").get("page").asInt());
        // the last page holds the last action also when the count is a multiple of the limit, and an empty list has one
        assertEquals(1, ok("GET", "sc/api/1/actions?filter=" + q("{'search':'NP$_FLOW'}") + "&pagination=" + q("{'page':3,'limit':1}"), null).get("items").size());
        assertEquals(0, ok("GET", "sc/api/1/actions?filter=" + q("{'search':'no_such'}") + "&pagination=" + q("{'page':0,'limit':1}"), null).get("items").size());
        assertEquals("ADD_FLOW", listed.get("items").get(0).get("type").asText());
        assertNull(listed.get("items").get(0).get("_warning"));

        ControllerStub host = RunningSpear.get();
        long cookie = host.controller().getFlowClass("com.beltalio.networkprogramming.action").baseCookie() + id * 4096;
        MBodyFlowStats installed = waitFor("the action's flow", () -> flow(cookie));
        assertEquals(1234, installed.getPriority());
        assertEquals(TableId.valueOf(0), installed.getTableId());
        String match = installed.getMatch().toString();
        assertTrue(match, match.contains("IPV4_DST=10.10.0.1") && match.contains("UDP_DST=5000") && match.contains("ETH_TYPE=IPv4"));
        String instructions = installed.getInstructions().toString();
        assertTrue(instructions, instructions.contains("00:00:00:00:0a:0b") && instructions.contains("OUTPUT[2"));
        assertTrue(instructions, instructions.contains("OUTPUT[" + Port.CONTROLLER));   // the copy goes to the controller
        waitFor("the action's active state", () -> item("actions", id).get("lastState").asInt() == 1);

        // a packet that the action matches is copied, broadcast, to its VLAN; another one is not
        int before = host.controller().getPacketOuts().size();
        for (String dst : Arrays.asList("10.10.0.2", "10.10.0.1")) {
            host.controller().packetIn(SWITCH, 1, Codec.encode(new Packet(new Ethernet.Builder().srcAddr(MacAddress.valueOf("02:0a:00:00:00:09"))
                    .dstAddr(MacAddress.valueOf("02:0a:00:00:00:01")).build(), new Ip.Builder().srcAddr(IpAddress.valueOf("10.10.0.9"))
                    .dstAddr(IpAddress.valueOf(dst)).build(), new Udp.Builder().srcPort(TcpUdpPort.udpPort(4000)).dstPort(TcpUdpPort.udpPort(5000)).build(),
                    new UnknownProtocol.Builder().bytes(new byte[8]).build())), -1L);
        }
        List<Packet> copies = RunningSpear.vlanCopies(SWITCH, 42, before);
        assertEquals(1, copies.size());
        assertEquals(MacAddress.BROADCAST, ((Ethernet) copies.get(0).get(ProtocolId.ETHERNET)).dstAddr());
        assertEquals(IpAddress.valueOf("10.10.0.1"), ((Ip) copies.get(0).get(ProtocolId.IP)).dstAddr());

        assertEquals(0, ok("PUT", "sc/api/1/actions/" + id, "{'action':'set_enabled','data':{'enabled':0}}").get("item").get("enabled").asInt());
        waitFor("the flow to leave", () -> flow(cookie) == null && item("actions", id).get("lastState").asInt() == 0);

        assertEquals("{}", ok("DELETE", "sc/api/1/actions/" + id, null).toString());
        assertTrue(names("actions", "np$_flow").isEmpty());
    }

    @Test
    public void createLogActionUnderATrueConditionWritesItsUserLogEntry() throws Exception {
        String message = "np-log-" + System.nanoTime();
        long condition = create("conditions", "{'name':'np$_always','expression':'TRUE'}");
        long action = create("actions", "{'name':'np$_log','type':'CREATE_LOG','enabled':1,'dblog_active':1,'dblog_message':'" + message + "'}");
        assertTrue(filtered("conditions", "{'not_action_id':" + action + "}").contains("np$_always"));
        ok("POST", "sc/api/1/shared", "{'action':'add_condition_to_action','action_id':" + action + ",'condition_id':" + condition + "}");
        assertEquals(Arrays.asList("np$_always"), filtered("conditions", "{'action_id':" + action + "}"));
        assertEquals(Arrays.asList("np$_log"), filtered("actions", "{'condition_id':" + condition + "}"));
        assertFalse(filtered("conditions", "{'not_action_id':" + action + "}").contains("np$_always"));
        assertEquals("GENERAL_ERROR.CANNOT_REMOVE_OBJECT_IN_USE", alert("DELETE", "sc/api/1/conditions/" + condition, null));

        String logs = "sc/api/1/logs?filter=" + q("{'search':'" + message + "','type':'USER'}");
        waitFor("the user log entry", () -> ok("GET", logs, null).get("items").size() == 1);
        // the checker runs the action (its log entry) before it records the new states
        waitFor("the active states", () -> item("conditions", condition).get("lastState").asInt() == 1
                && item("actions", action).get("lastState").asInt() == 1);

        ok("DELETE", "sc/api/1/logs?action=delete_filter&filter=" + q("{'search':'" + message + "'}"), null);
        assertEquals(0, ok("GET", logs, null).get("items").size());
        ok("DELETE", "sc/api/1/shared?action=delete_condition_from_action&condition_id=" + condition + "&action_id=" + action, null);
        ok("DELETE", "sc/api/1/actions/" + action, null);
        ok("DELETE", "sc/api/1/conditions/" + condition, null);
    }

    @Test
    public void emailActionFiredByItsTriggerMailsItsRecipient() throws Exception {
        long sw = switchId();
        GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        SettingsService settingsService = SpearSpringProxy.getBean(SettingsService.class);
        Settings was = settingsService.getSpearSettings();
        String[] smtpWas = {was.getSmtpServerName(), was.getSmtpUserName(), was.getSmtpPassword(), was.getEmailAddress()};
        Integer portWas = was.getSmtpServerPort();
        try {
            smtp.setUser("np@example.com", "np", "secret");
            ok("PUT", "sc/api/1/settings/sendmail", "{'data':{'smtpServerName':'127.0.0.1','smtpServerPort':" + smtp.getSmtp().getPort()
                    + ",'smtpUserName':'np','smtpPassword':'secret','emailAddress':'np@example.com'}}");
            long trigger = create("triggers", "{'name':'npm$_up','type':'SWITCH_PORT','switchID':" + sw + ",'portNumber':1,'eventType':'LINK_UP'}");
            long condition = create("conditions", "{'name':'npm$_c','expression':'@npm$_up'}");
            long action = create("actions", "{'name':'npm$_mail','type':'CREATE_LOG','enabled':1,'email_active':1,"
                    + "'email_recipient':'admin@np.example.org','email_subject':'np $ up','email_content':'port 1 is up'}");
            ok("POST", "sc/api/1/shared", "{'action':'add_condition_to_action','action_id':" + action + ",'condition_id':" + condition + "}");

            assertTrue(smtp.waitForIncomingEmail(60000, 1));
            MimeMessage mail = smtp.getReceivedMessagesForDomain("np.example.org")[0];
            assertEquals("np@example.com", mail.getFrom()[0].toString());
            assertEquals("np " + RUN + " up", mail.getSubject());
            assertEquals("port 1 is up", GreenMailUtil.getBody(mail).trim());
            waitFor("the active states", () -> item("triggers", trigger).get("lastState").asInt() == 1
                    && item("actions", action).get("lastState").asInt() == 1);

            ok("DELETE", "sc/api/1/shared?action=delete_condition_from_action&condition_id=" + condition + "&action_id=" + action, null);
            ok("DELETE", "sc/api/1/actions/" + action, null);
            ok("DELETE", "sc/api/1/conditions/" + condition, null);
            ok("DELETE", "sc/api/1/triggers/" + trigger, null);
        } finally {
            Settings settings = settingsService.getSpearSettings();
            settings.setSmtpServerName(smtpWas[0]);
            settings.setSmtpServerPort(portWas);
            settings.setSmtpUserName(smtpWas[1]);
            settings.setSmtpPassword(smtpWas[2]);
            settings.setEmailAddress(smtpWas[3]);
            settingsService.updateSpearSettings(settings);
            smtp.stop();
        }
    }

    @Test
    public void stateHistoryListsTheStatesOfAnElementNewestFirst() throws Exception {
        long id = create("conditions", "{'name':'np$_flip','expression':'TRUE'}");
        waitFor("the first state", () -> item("conditions", id).get("lastState").asInt() == 1);
        ok("PUT", "sc/api/1/conditions/" + id, "{'data':{'name':'np$_flip','expression':'FALSE'}}");
        waitFor("the second state", () -> item("conditions", id).get("lastState").asInt() == 0);

        // the last change may be stamped up to half a second ahead (rounded to the second): ask up to tomorrow
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 86400000L));
        JsonNode history = ok("GET", "sc/api/1/statehistory?pagination=" + q("{'page':0,'limit':10}")
                + "&filter=" + q("{'date_to':'" + tomorrow + "','schedulers':[],'triggers':[],'conditions':[" + id + "],'actions':[]}"), null);
        assertEquals(2, history.get("pagination").get("all").asInt());
        JsonNode items = history.get("items");
        assertEquals(2, items.size());
        assertEquals(id, items.get(0).get("conditions").get(0).get("id").asLong());
        assertEquals(0, items.get(0).get("conditions").get(0).get("state").asInt());
        assertEquals(1, items.get(1).get("conditions").get(0).get("state").asInt());
        assertTrue(items.get(0).get("date").asText().compareTo(items.get(1).get("date").asText()) > 0);
        ok("DELETE", "sc/api/1/conditions/" + id, null);
    }

    @Test
    public void eventLogEntriesAreListedMarkedReadAndDeleted() throws Exception {
        switchId();
        String logs = "sc/api/1/logs?filter=" + q("{'search':'connected: " + SWITCH + "','type':'INFO'}");
        waitFor("the switch's log entry", () -> ok("GET", logs, null).findValues("read").stream().anyMatch(read -> read.asInt() == 0));
        JsonNode listed = ok("GET", logs, null);
        assertEquals("INFO", listed.get("filter").get("type").asText());
        long id = 0;
        for (JsonNode entry : listed.get("items")) {
            id = entry.get("read").asInt() == 0 ? entry.get("id").asLong() : id;
        }

        call(501, "PUT", "sc/api/1/logs/" + id, "{'action':'set_unread'}");
        call(501, "DELETE", "sc/api/1/logs?action=delete_some", null);
        assertEquals(1, ok("PUT", "sc/api/1/logs/" + id, "{'action':'set_read','data':{'read':1}}").get("item").get("read").asInt());
        ok("DELETE", "sc/api/1/logs?action=delete_read", null);
        for (JsonNode entry : ok("GET", logs, null).get("items")) {
            assertNotEquals(id, entry.get("id").asLong());
        }
    }

    @Test
    public void schedulersAreCreatedChangedAndRemoved() throws Exception {
        long id = create("schedulers", "{'name':'np$_week','type':'DAY_OF_WEEK','weekday1':1,'weekday7':1,'from_hour':'08:00','to_hour':'17:30'}");
        JsonNode week = item("schedulers", id);
        assertEquals(Arrays.asList(1, 0, 1), Arrays.asList(week.get("weekday1").asInt(), week.get("weekday2").asInt(), week.get("weekday7").asInt()));
        assertEquals("17:30", week.get("to_hour").asText());

        ok("PUT", "sc/api/1/schedulers/" + id, "{'data':{'name':'np$_month','type':'DAY_OF_MONTH','monthday':15}}");
        JsonNode month = item("schedulers", id);
        assertEquals("np$_month", month.get("name").asText());
        assertEquals(15, month.get("monthday").asInt());
        assertEquals("00:00-23:59", month.get("from_hour").asText() + "-" + month.get("to_hour").asText());
        assertEquals(Arrays.asList("np$_month"), names("schedulers", "np$_mon"));

        assertEquals("{}", ok("DELETE", "sc/api/1/schedulers/" + id, null).toString());
        assertTrue(names("schedulers", "np$_mon").isEmpty());
    }

    @Test
    public void switchPortTriggersAreCreatedChangedAndRemovedWithTheirPortWarning() throws Exception {
        long sw = switchId();
        long id = create("triggers", "{'name':'np$_port','type':'SWITCH_PORT','switchID':" + sw + ",'portNumber':1,'eventType':'LINK_UP'}");
        assertNull(item("triggers", id).get("_warning"));

        JsonNode changed = ok("PUT", "sc/api/1/triggers/" + id, "{'data':{'name':'np$_port','type':'SWITCH_PORT','switchID':" + sw
                + ",'portNumber':9,'eventType':'LOAD_ABOVE','loadPercentActivation':'80','loadPercentDeactivation':'70'}}").get("item");
        assertEquals("GENERAL_ERROR.MISSING_PORT", changed.get("_warning").asText());
        assertEquals("LOAD_ABOVE", changed.get("eventType").asText());
        assertEquals(Arrays.asList("np$_port"), names("triggers", "np$_po"));

        assertEquals("{}", ok("DELETE", "sc/api/1/triggers/" + id, null).toString());
        assertTrue(names("triggers", "np$_po").isEmpty());
    }

    @Test
    public void conditionsKeepTheirPriorityOrderThroughMovesAndRemovals() throws Exception {
        long a = create("conditions", "{'name':'npc$_a','expression':'TRUE'}");
        long b = create("conditions", "{'name':'npc$_b','expression':'@npc$_a AND NOT FALSE'}");
        long c = create("conditions", "{'name':'npc$_c','expression':'FALSE'}");
        assertEquals("@npc$_a AND NOT FALSE", item("conditions", b).get("expression").asText());
        assertEquals(Arrays.asList("npc$_a", "npc$_b", "npc$_c"), names("conditions", "npc$_"));

        assertEquals("npc$_a is used in npc$_b!", alert("PUT", "sc/api/1/conditions/" + b, "{'action':'move_up'}"));
        ok("PUT", "sc/api/1/conditions/" + c, "{'action':'move_up'}");
        ok("PUT", "sc/api/1/conditions/" + a, "{'action':'move_down'}");
        assertEquals(Arrays.asList("npc$_c", "npc$_a", "npc$_b"), names("conditions", "npc$_"));
        assertEquals("npc$_a is used in npc$_b!", alert("PUT", "sc/api/1/conditions/" + a, "{'action':'move_down'}"));

        // a condition may only use the ones before it, and never itself
        assertEquals("npc$_b has lower priority than npc$_c",
                form("PUT", "sc/api/1/conditions/" + c, "{'data':{'name':'npc$_c','expression':'@npc$_b'}}").get("expression").asText());
        assertEquals("Can not use condition in its own conditional expression",
                form("PUT", "sc/api/1/conditions/" + c, "{'data':{'name':'npc$_c','expression':'@npc$_c OR TRUE'}}").get("expression").asText());

        // removing one closes the gap: the next one moves up past its old neighbour
        long x = create("conditions", "{'name':'npc$_x','expression':'@npc$_c'}");
        assertEquals("{}", ok("DELETE", "sc/api/1/conditions/" + b, null).toString());
        ok("PUT", "sc/api/1/conditions/" + x, "{'action':'move_up'}");
        assertEquals(Arrays.asList("npc$_c", "npc$_x", "npc$_a"), names("conditions", "npc$_"));
        for (long id : new long[]{x, a, c}) {
            ok("DELETE", "sc/api/1/conditions/" + id, null);
        }
    }

    @Test
    public void conditionRequestsAreRefusedForBadNamesAndExpressions() throws Exception {
        assertEquals("FORM_ERROR.IS_A_KEYWORD", form("POST", "sc/api/1/conditions", "{'data':{'name':'Or','expression':'TRUE'}}").get("name").asText());
        assertEquals("FORM_ERROR.MUST_BEGIN_WITH_LETTER", form("POST", "sc/api/1/conditions", "{'data':{'name':'_x','expression':'TRUE'}}").get("name").asText());
        assertEquals("FORM_ERROR.INVALID_FORMAT", form("POST", "sc/api/1/conditions", "{'data':{'name':'np x','expression':'TRUE'}}").get("name").asText());
        long a = create("conditions", "{'name':'npr$_a','expression':'TRUE'}");
        long b = create("conditions", "{'name':'npr$_b','expression':'@npr$_a'}");
        JsonNode errors = form("POST", "sc/api/1/conditions", "{'data':{'name':'npr$_a','expression':'@nosuch'}}");
        assertEquals("FORM_ERROR.ALREADY_EXIST", errors.get("name").asText());
        assertEquals("Element with name nosuch does not exist", errors.get("expression").asText());
        assertEquals("Element with name orphan does not exist", form("POST", "sc/api/1/conditions", "{'data':{'name':'npr$_c','expression':'@npr$_a AND @orphan'}}").get("expression").asText());
        assertTrue(form("POST", "sc/api/1/conditions", "{'data':{'name':'npr$_c','expression':'@npr$_a AND'}}").get("expression").asText()
                .startsWith("Error occurred when trying to parse expression"));
        assertEquals("FORM_ERROR.MISSING_VALUE", form("POST", "sc/api/1/conditions", "{'data':{'name':'npr$_c'}}").get("expression").asText());

        assertEquals("FORM_ERROR.NAME_USED_IN_CONDITION", form("PUT", "sc/api/1/conditions/" + a, "{'data':{'name':'npr$_z','expression':'TRUE'}}").get("name").asText());
        assertEquals("GENERAL_ERROR.CANNOT_REMOVE_OBJECT_IN_USE", alert("DELETE", "sc/api/1/conditions/" + a, null));
        ok("DELETE", "sc/api/1/conditions/" + b, null);
        ok("DELETE", "sc/api/1/conditions/" + a, null);
    }

    @Test
    public void schedulersAndTriggersNamedInAConditionCanNeitherBeRenamedNorRemoved() throws Exception {
        long s = create("schedulers", "{'name':'npu$_s','type':'DAY_OF_MONTH','monthday':1}");
        long t = create("triggers", "{'name':'npu$_t','type':'SWITCH_PORT','switchID':" + switchId() + ",'portNumber':2,'eventType':'LINK_DOWN'}");
        long c = create("conditions", "{'name':'npu$_c','expression':'@npu$_s OR @npu$_t'}");
        assertEquals("FORM_ERROR.NAME_USED_IN_CONDITION",
                form("PUT", "sc/api/1/schedulers/" + s, "{'data':{'name':'npu$_s2','type':'DAY_OF_MONTH','monthday':1}}").get("name").asText());
        assertEquals("FORM_ERROR.NAME_USED_IN_CONDITION", form("PUT", "sc/api/1/triggers/" + t, "{'data':{'name':'npu$_t2','type':'SWITCH_PORT','switchID':"
                + switchId() + ",'portNumber':2,'eventType':'LINK_DOWN'}}").get("name").asText());
        assertEquals("GENERAL_ERROR.CANNOT_REMOVE_OBJECT_IN_USE", alert("DELETE", "sc/api/1/schedulers/" + s, null));
        assertEquals("GENERAL_ERROR.CANNOT_REMOVE_OBJECT_IN_USE", alert("DELETE", "sc/api/1/triggers/" + t, null));
        // keeping its own name is no clash
        ok("PUT", "sc/api/1/schedulers/" + s, "{'data':{'name':'npu$_s','type':'DAY_OF_MONTH','monthday':2}}");

        ok("DELETE", "sc/api/1/conditions/" + c, null);
        ok("DELETE", "sc/api/1/schedulers/" + s, null);
        ok("DELETE", "sc/api/1/triggers/" + t, null);
    }

    @Test
    public void schedulerAndTriggerRequestsAreRefusedWithTheirFormErrors() throws Exception {
        JsonNode errors = form("POST", "sc/api/1/schedulers", "{'data':{'name':'false','type':'DAY_OF_MONTH','from_hour':'18:00','to_hour':'09:00'}}");
        assertEquals("FORM_ERROR.IS_A_KEYWORD", errors.get("name").asText());
        assertEquals("FORM_ERROR.MISSING_VALUE", errors.get("monthday").asText());
        assertEquals("FORM_ERROR.TOO_LATE", errors.get("to_hour").asText());
        errors = form("POST", "sc/api/1/schedulers", "{'data':{'name':'np$_s','type':'YEARLY','to_hour':'24:00'}}");
        assertEquals("FORM_ERROR.INVALID_VALUE", errors.get("type").asText());
        assertEquals("FORM_ERROR.INVALID_FORMAT", errors.get("to_hour").asText());

        String port = "'name':'np$_t','type':'SWITCH_PORT','switchID':1,'portNumber':1,";
        assertEquals("FORM_ERROR.TOO_BIG", form("POST", "sc/api/1/triggers",
                "{'data':{" + port + "'eventType':'LOAD_ABOVE','loadPercentActivation':'80','loadPercentDeactivation':'90.5'}}").get("loadPercentDeactivation").asText());
        errors = form("POST", "sc/api/1/triggers", "{'data':{" + port + "'eventType':'TRANSFER_BELOW','transferValueActivation':'10','transferValueDeactivation':'5'}}");
        assertEquals("FORM_ERROR.TOO_SMALL", errors.get("transferValueDeactivation").asText());
        assertEquals("FORM_ERROR.MISSING_VALUE", errors.get("transferUnit").asText());
        errors = form("POST", "sc/api/1/triggers", "{'data':{'name':'np$_t','type':'ROUTER','eventType':'WAN_QUALITY_ABOVE','wanQualityValueActivation':50,'wanQualityValueDeactivation':101}}");
        assertEquals("FORM_ERROR.TOO_BIG", errors.get("wanQualityValueDeactivation").asText());
        assertEquals("FORM_ERROR.MISSING_VALUE", errors.get("routerID").asText());
        assertEquals("FORM_ERROR.TOO_SMALL", form("POST", "sc/api/1/triggers", "{'data':{'name':'np$_t','type':'ROUTER','routerID':1,"
                + "'eventType':'WAN_QUALITY_BELOW','wanQualityValueActivation':50,'wanQualityValueDeactivation':40}}").get("wanQualityValueDeactivation").asText());
        assertEquals("FORM_ERROR.INVALID_VALUE", form("POST", "sc/api/1/triggers", "{'data':{" + port + "'eventType':'LINK_FLAP'}}").get("eventType").asText());
    }

    @Test
    public void actionRequestsAreRefusedWithTheirFormErrorsAndMissingPortsWarned() throws Exception {
        long sw = switchId();
        String flow = "'name':'np$_bad','type':'ADD_FLOW','switchID':" + sw + ",'table':5,'transportProtocol':'ANY',";
        JsonNode errors = form("POST", "sc/api/1/actions", "{'data':{" + flow + "'priority':70000,'matchSrcMAC':'zz'}}");
        assertEquals("GENERAL_ERROR.MISSING_FLOW_ACTIONS", errors.get("_error").asText());
        assertEquals("FORM_ERROR.TOO_BIG", errors.get("priority").asText());
        assertEquals("FORM_ERROR.INVALID_FORMAT", errors.get("matchSrcMAC").asText());
        // the errors of each flow action stand at its index
        errors = form("POST", "sc/api/1/actions", "{'data':{" + flow + "'priority':1,"
                + "'flowActionTypes':[{'type':'FORWARD','outputPortNumber':1},{'type':'GOTO_TABLE','gotoTable':5},{'type':'COPY_PACKET_TO_VLAN','newVlan':5000}]}}");
        assertEquals(3, errors.get("flowActionTypes").size());
        assertEquals(0, errors.get("flowActionTypes").get(0).size());
        assertEquals("FORM_ERROR.TOO_SMALL", errors.get("flowActionTypes").get(1).get("gotoTable").asText());
        assertEquals("FORM_ERROR.TOO_BIG", errors.get("flowActionTypes").get(2).get("newVlan").asText());
        errors = form("POST", "sc/api/1/actions", "{'data':{'name':'np bad','type':'CREATE_LOG','email_active':1,'email_recipient':'nobody'}}");
        assertEquals("FORM_ERROR.INVALID_FORMAT", errors.get("name").asText());
        assertEquals("FORM_ERROR.INVALID_FORMAT", errors.get("email_recipient").asText());
        assertEquals("FORM_ERROR.MISSING_VALUE", errors.get("email_subject").asText());
        assertEquals("FORM_ERROR.INVALID_VALUE", form("POST", "sc/api/1/actions", "{'data':{'name':'np$_bad','type':'DROP'}}").get("type").asText());

        String warned = "'type':'ADD_FLOW','switchID':" + sw + ",'table':0,'priority':1,'transportProtocol':'ANY','flowActionTypes':[{'type':'FORWARD','outputPortNumber':9}]}";
        long id = create("actions", "{'name':'np$_warned'," + warned);
        long other = create("actions", "{'name':'np$_other','type':'CREATE_LOG'}");
        assertEquals("GENERAL_ERROR.MISSING_PORT", item("actions", id).get("_warning").asText());
        assertEquals("FORM_ERROR.ALREADY_EXIST", form("POST", "sc/api/1/actions", "{'data':{'name':'np$_warned','type':'CREATE_LOG'}}").get("name").asText());
        assertEquals("FORM_ERROR.ALREADY_EXIST", form("PUT", "sc/api/1/actions/" + id, "{'data':{'name':'np$_other'," + warned + "}").get("name").asText());
        assertEquals("np$_warned", ok("PUT", "sc/api/1/actions/" + id, "{'data':{'name':'np$_warned'," + warned + "}").get("item").get("name").asText());
        ok("DELETE", "sc/api/1/actions/" + id, null);
        ok("DELETE", "sc/api/1/actions/" + other, null);
    }
}
