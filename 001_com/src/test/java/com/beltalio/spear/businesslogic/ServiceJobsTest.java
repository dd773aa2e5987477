package com.beltalio.spear.businesslogic;

import com.beltalio.spear.RunningSpear;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.springproxy.SpearSpringProxy;
import com.fasterxml.jackson.databind.JsonNode;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.msg.OfmPacketOut;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.TcpUdpPort;
import com.hp.util.pkt.Arp;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Dns;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Icmp;
import com.hp.util.pkt.IcmpTypeCode;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.Protocol;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.Udp;
import com.hp.util.pkt.UnknownProtocol;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import controllerstub.MemoryControllerService;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.sql.DataSource;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static com.hp.util.ip.IpAddress.ip;
import static com.beltalio.spear.RunningSpear.json;
import static com.beltalio.spear.RunningSpear.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Services of the running program: DHCP snooping, DNS whitelisting and shadowing, packet counters, the hard lock,
 * host isolation, ClearPass enrichment, the AUTO tree and the database cleaner. Driven by packet-ins, links and
 * switches of the controller stand-in and by REST; seen in packet-outs, flows, REST answers and the database.
 */
public class ServiceJobsTest {

    private static final DataPathId SWITCH = dpid(1);
    private static final MacAddress CLIENT = MacAddress.valueOf("00:00:00:0f:00:05"), SERVER = MacAddress.valueOf("00:00:00:0f:00:67"),
            ROGUE = MacAddress.valueOf("00:00:00:0f:00:66");
    private static MemoryControllerService controller;
    private static long switchId;

    static DataPathId dpid(int n) {
        return DataPathId.valueOf(String.format("00:00:00:00:00:00:0f:%02x", n));
    }

    @BeforeClass
    public static void connectSwitch() throws Exception {
        controller = RunningSpear.get().controller();
        switchId = RunningSpear.connectSwitch(SWITCH, 1L, 2L, 3L, 4L);
    }

    @AfterClass
    public static void disconnectSwitches() {
        for (int n = 1; n <= 3; n++) {
            try {
                controller.removeSwitch(dpid(n));
            } catch (RuntimeException alreadyGone) {
                // not connected
            }
        }
    }

    static long dashboard(String field) throws Exception {
        return json("GET", "sc/api/1/dashboard", null).path("item").path(field).asLong();
    }

    static void packetIn(DataPathId dpid, long port, Protocol... layers) {
        controller.packetIn(dpid, port, Codec.encode(new Packet(layers)), -1L);
    }

    static Ethernet eth(MacAddress src, MacAddress dst) {
        return new Ethernet.Builder().srcAddr(src).dstAddr(dst).build();
    }

    static Ip ipv4(String src, String dst) {
        return new Ip.Builder().srcAddr(ip(src)).dstAddr(ip(dst)).build();
    }

    static Udp udp(int src, int dst) {
        return new Udp.Builder().srcPort(TcpUdpPort.udpPort(src)).dstPort(TcpUdpPort.udpPort(dst)).build();
    }

    /** A BOOTP reply with the DHCP message type (2 OFFER, 5 ACK) and a lease time. */
    static UnknownProtocol dhcpReply(int xid, int type, String yourIp) {
        ByteBuffer b = ByteBuffer.allocate(250);
        b.put((byte) 2).put((byte) 1).put((byte) 6).put((byte) 0).putInt(xid);
        b.position(16);
        b.put(ip(yourIp).toByteArray());
        b.position(28);
        b.put(CLIENT.toByteArray());
        b.position(236);
        b.putInt(0x63825363).put(new byte[]{53, 1, (byte) type, 51, 4, 0, 0, 0x0e, 0x10, (byte) 255});
        return new UnknownProtocol.Builder().bytes(b.array()).build();
    }

    /** A DNS header (no records): query or reply with the transaction id. */
    static UnknownProtocol dns(int txId, boolean query) {
        return new UnknownProtocol.Builder().bytes(new byte[]{(byte) (txId >> 8), (byte) txId, (byte) (query ? 0x01 : 0x81),
                (byte) (query ? 0x00 : 0x80), 0, 0, 0, 0, 0, 0, 0, 0}).build();
    }

    /** The decoded packets the program sent out that pass the test. */
    static List<Packet> sent(Predicate<Packet> test) {
        List<Packet> packets = new ArrayList<>();
        for (MemoryControllerService.SentPacketOut sent : controller.getPacketOuts()) {
            OfmPacketOut packetOut = sent.packetOut();
            if (packetOut.getData() != null) {
                Packet packet = Codec.decodeEthernet(packetOut.getData());
                if (test.test(packet)) {
                    packets.add(packet);
                }
            }
        }
        return packets;
    }

    static Packet first(Predicate<Packet> test) {
        List<Packet> packets = sent(test);
        return packets.isEmpty() ? null : packets.get(0);
    }

    static Predicate<Packet> dhcpXid(int xid) {
        return p -> p.has(ProtocolId.DHCP) && p.get(ProtocolId.DHCP).toString().contains("xid=0x" + Integer.toHexString(xid) + " ");
    }

    static Predicate<Packet> dnsTx(int txId) {
        return p -> p.has(ProtocolId.DNS) && ((Dns) p.get(ProtocolId.DNS)).txId() == txId;
    }

    static List<MBodyFlowStats> flows(DataPathId dpid, Predicate<MBodyFlowStats> test) {
        return controller.getFlowStats(dpid, TableId.ALL).stream().filter(test).collect(Collectors.toList());
    }

    @Test
    public void dhcpSnoopingForwardsOnlyTheAllowedServerAndGivesItsClientTheIp() throws Exception {
        // With snooping off, a client's DISCOVER goes on to its destination.
        waitFor("DISCOVER forwarded", () -> {
            packetIn(SWITCH, 3, eth(CLIENT, MacAddress.BROADCAST), ipv4("0.0.0.0", "255.255.255.255"), udp(68, 67), dhcpReply(0x0f0005, 1, "0.0.0.0"));
            return first(dhcpXid(0x0f0005));
        });
        json("PUT", "sc/api/1/settings/dhcp_snooping", "{\"data\":{\"servers\":[{\"id\":-1,\"ip\":\"10.15.0.1\",\"switch_id\":"
                + switchId + ",\"port\":1}]}}");
        assertTrue(json("PUT", "sc/api/1/settings/dhcp_snooping", "{\"action\":\"set_active\",\"data\":{\"active\":true}}")
                .path("item").path("active").asBoolean());
        try {
            long blocked = dashboard("packet_counter_dhcp_blocked");
            // An OFFER from a server at another port is dropped and counted; the allowed server's OFFER goes to the client.
            // (Sent again while waiting: a switch that has just connected may have no port yet to flood to.)
            waitFor("allowed OFFER forwarded", () -> {
                packetIn(SWITCH, 2, eth(ROGUE, MacAddress.BROADCAST), ipv4("10.15.0.66", "255.255.255.255"), udp(67, 68), dhcpReply(0x0f0001, 2, "10.15.0.99"));
                packetIn(SWITCH, 1, eth(SERVER, MacAddress.BROADCAST), ipv4("10.15.0.1", "255.255.255.255"), udp(67, 68), dhcpReply(0x0f0002, 2, "10.15.0.5"));
                return first(dhcpXid(0x0f0002));
            });
            waitFor("rogue OFFER counted", () -> dashboard("packet_counter_dhcp_blocked") > blocked);
            assertNull(first(dhcpXid(0x0f0001)));

            // The allowed server's ACK gives the client its IP; a rogue ACK neither passes nor sets it.
            packetIn(SWITCH, 2, eth(ROGUE, CLIENT), ipv4("10.15.0.66", "10.15.0.99"), udp(67, 68), dhcpReply(0x0f0003, 5, "10.15.0.99"));
            packetIn(SWITCH, 1, eth(SERVER, CLIENT), ipv4("10.15.0.1", "10.15.0.5"), udp(67, 68), dhcpReply(0x0f0004, 5, "10.15.0.5"));
            JsonNode host = waitFor("client IP from DHCP", () -> {
                JsonNode item = json("GET", "sc/api/1/hosts/" + CLIENT, null).path("item");
                return item.path("dhcp").asBoolean() ? item : null;
            });
            assertEquals("10.15.0.5", host.path("ip").asText());
            assertNotNull(first(dhcpXid(0x0f0004)));
            assertNull(first(dhcpXid(0x0f0003)));
        } finally {
            json("PUT", "sc/api/1/settings/dhcp_snooping", "{\"action\":\"set_active\",\"data\":{\"active\":false}}");
            json("PUT", "sc/api/1/settings/dhcp_snooping", "{\"data\":{\"servers\":[]}}");
        }
    }

    @Test
    public void dnsWhitelistForwardsBlocksAndShadowingRedirects() throws Exception {
        json("PUT", "sc/api/1/settings/dns_whitelisting", "{\"data\":{\"servers\":[{\"id\":-1,\"ip\":\"10.15.0.53\"}]}}");
        json("PUT", "sc/api/1/settings/dns_whitelisting", "{\"action\":\"set_active\",\"data\":{\"active\":true}}");
        try {
            long blocked = dashboard("packet_counter_dns_blocked");
            Packet allowed = waitFor("whitelisted query forwarded", () -> {
                packetIn(SWITCH, 3, eth(CLIENT, SERVER), ipv4("10.15.0.5", "8.8.8.8"), udp(5353, 53), dns(0x0f01, true));
                packetIn(SWITCH, 3, eth(CLIENT, SERVER), ipv4("10.15.0.5", "10.15.0.53"), udp(5353, 53), dns(0x0f02, true));
                return first(dnsTx(0x0f02));
            });
            assertEquals(ip("10.15.0.53"), ((Ip) allowed.get(ProtocolId.IP)).dstAddr());
            waitFor("query to another server blocked", () -> dashboard("packet_counter_dns_blocked") > blocked);
            assertNull(first(dnsTx(0x0f01)));

            // With shadowing, the query to the other server goes to the shadow server instead, and the shadow server's
            // reply reaches the client as if the asked server had sent it.
            json("PUT", "sc/api/1/settings/dns_shadowing", "{\"data\":{\"ip\":\"10.15.0.35\",\"mac\":\"00:00:00:0f:00:35\"}}");
            json("PUT", "sc/api/1/settings/dns_shadowing", "{\"action\":\"set_active\",\"data\":{\"active\":true}}");
            MacAddress shadow = MacAddress.valueOf("00:00:00:0f:00:35");
            Packet reply = waitFor("reply rewritten", () -> {
                packetIn(SWITCH, 3, eth(CLIENT, SERVER), ipv4("10.15.0.5", "8.8.8.8"), udp(5353, 53), dns(0x0f03, true));
                packetIn(SWITCH, 4, eth(shadow, CLIENT), ipv4("10.15.0.35", "10.15.0.5"), udp(53, 5353), dns(0x0f03, false));
                return first(dnsTx(0x0f03).and(p -> ((Ip) p.get(ProtocolId.IP)).srcAddr().equals(ip("8.8.8.8"))));
            });
            assertEquals(SERVER, ((Ethernet) reply.get(ProtocolId.ETHERNET)).srcAddr());
            Packet shadowed = first(dnsTx(0x0f03).and(p -> ((Dns) p.get(ProtocolId.DNS)).query()));
            assertEquals(ip("10.15.0.35"), ((Ip) shadowed.get(ProtocolId.IP)).dstAddr());
            assertEquals(shadow, ((Ethernet) shadowed.get(ProtocolId.ETHERNET)).dstAddr());
        } finally {
            json("PUT", "sc/api/1/settings/dns_shadowing", "{\"action\":\"set_active\",\"data\":{\"active\":false}}");
            json("PUT", "sc/api/1/settings/dns_whitelisting", "{\"action\":\"set_active\",\"data\":{\"active\":false}}");
            json("PUT", "sc/api/1/settings/dns_whitelisting", "{\"data\":{\"servers\":[]}}");
        }
    }

    @Test
    public void hardLockPutsTheBlockFlowOnEverySwitchUntilUnlocked() throws Exception {
        Predicate<MBodyFlowStats> hardLock = f -> f.getCookie() == SpearConfig.getHardLockCookie() && f.getPriority() == SpearConfig.getHardLockPriority()
                && f.getMatch().getMatchFields().isEmpty();
        assertTrue(json("PUT", "sc/api/1/tools/switches_lock", "{\"data\":{\"active\":true}}").path("item").path("active").asBoolean());
        try {
            assertEquals(1, flows(SWITCH, hardLock).size());
            assertTrue(json("GET", "sc/api/1/dashboard", null).path("item").path("switches_lock_active").asBoolean());
            // A switch that connects while locked gets the lock too.
            controller.addSwitch(dpid(2), Arrays.asList(1L, 2L), "switch sv");
            waitFor("lock on the new switch", () -> flows(dpid(2), hardLock).size() == 1);
        } finally {
            assertFalse(json("PUT", "sc/api/1/tools/switches_lock", "{\"data\":{\"active\":false}}").path("item").path("active").asBoolean());
        }
        assertTrue(flows(SWITCH, hardLock).isEmpty());
        assertTrue(flows(dpid(2), hardLock).isEmpty());
        assertFalse(json("GET", "sc/api/1/tools/switches_lock", null).path("item").path("active").asBoolean());
    }

    static Set<String> matchOf(MBodyFlowStats flow) {
        return flow.getMatch().getMatchFields().stream().map(Object::toString).collect(Collectors.toSet());
    }

    @Test
    public void isolatedNetworksGetDropFlowsBothWaysOnOldAndNewSwitchesUntilFreedOrRemoved() throws Exception {
        long a = json("POST", "sc/api/1/networks", "{\"data\":{\"name\":\"sv-a\",\"ip\":\"10.15.1.0\",\"ipmask\":\"255.255.255.0\"}}").path("item").path("id").asLong();
        long b = json("POST", "sc/api/1/networks", "{\"data\":{\"name\":\"sv-b\",\"ip\":\"10.15.2.0\",\"ipmask\":\"255.255.255.0\"}}").path("item").path("id").asLong();
        Predicate<MBodyFlowStats> aToB = f -> matchOf(f).containsAll(Arrays.asList("IPV4_SRC=10.15.1.0/255.255.255.0", "IPV4_DST=10.15.2.0/255.255.255.0"));
        Predicate<MBodyFlowStats> bToA = f -> matchOf(f).containsAll(Arrays.asList("IPV4_SRC=10.15.2.0/255.255.255.0", "IPV4_DST=10.15.1.0/255.255.255.0"));
        try {
            json("PUT", "sc/api/1/hostisolationmap/1", "{\"data\":{\"x\":" + b + ",\"y\":" + a + ",\"isolation\":true}}");
            assertEquals(1, flows(SWITCH, aToB).size());
            assertEquals(1, flows(SWITCH, bToA).size());
            JsonNode isolations = json("GET", "sc/api/1/hostisolationmap/1", null).path("item");
            assertTrue(isolations.toString(), isolations.findValues("x").stream().anyMatch(x -> x.asLong() == a));
            // A switch that joins the topology later gets the stored isolation.
            controller.addSwitch(dpid(3), Arrays.asList(1L, 2L), "switch sv");
            waitFor("isolation on the new switch", () -> flows(dpid(3), aToB).size() == 1 && flows(dpid(3), bToA).size() == 1);

            json("PUT", "sc/api/1/hostisolationmap/1", "{\"data\":{\"x\":" + a + ",\"y\":" + b + ",\"isolation\":false}}");
            assertTrue(flows(SWITCH, aToB.or(bToA)).isEmpty());
            assertTrue(flows(dpid(3), aToB.or(bToA)).isEmpty());

            // a network that goes takes its isolations and their flows with it
            json("PUT", "sc/api/1/hostisolationmap/1", "{\"data\":{\"x\":" + a + ",\"y\":" + b + ",\"isolation\":true}}");
            json("DELETE", "sc/api/1/networks/" + a, null);
            assertTrue(flows(SWITCH, aToB.or(bToA)).isEmpty());
            for (JsonNode isolation : json("GET", "sc/api/1/hostisolationmap/1", null).path("item")) {
                assertTrue(isolation.toString(), isolation.path("x").asLong() != a && isolation.path("y").asLong() != a);
            }
        } finally {
            RunningSpear.call("DELETE", "sc/api/1/networks/" + a, null);
            json("DELETE", "sc/api/1/networks/" + b, null);
        }
    }

    @Test
    public void packetInsMoveThePerSecondCountersOfTheDashboard() throws Exception {
        MacAddress pinger = MacAddress.valueOf("00:00:00:0f:00:45");
        waitFor("ICMP counted", () -> {
            for (int i = 0; i < 5; i++) {
                packetIn(SWITCH, 4, eth(pinger, SERVER), ipv4("10.15.0.45", "10.15.0.1"),
                        new Icmp.Builder().typeCode(IcmpTypeCode.ECHO_REQ).ident(1).seqNum(i).bytes(new byte[8]).build());
            }
            JsonNode counters = json("GET", "sc/api/1/dashboard", null).path("item");
            return counters.path("packet_counter_icmp").asInt() > 0 && counters.path("packet_counter_all").asInt() >= counters.path("packet_counter_icmp").asInt();
        });
        // A second without packets publishes zero again.
        waitFor("ICMP count back to zero", () -> dashboard("packet_counter_icmp") == 0);
    }

    @Test
    public void databaseCleanerTrimsTheLogToTheLimitOfTheProperties() throws Exception {
        int limit = SpearSpringProxy.getApplicationContext().getEnvironment().getProperty("database.log.entries.limit", Integer.class);
        String marker = "sv cleaner " + System.nanoTime();
        JdbcTemplate jdbc = new JdbcTemplate(SpearSpringProxy.getBean(DataSource.class));
        // limit + 1 old entries: with the newer entries of the program, the oldest of them are over the limit.
        jdbc.update("INSERT INTO log_entries (id, version, message, read, time, type) SELECT -150000000 - g, 0, ?, true,"
                + " TIMESTAMP '2000-01-01 00:00:00' + g * INTERVAL '1 second', 'INFO' FROM generate_series(1, ?) g", marker, limit + 1);
        try {
            waitFor("oldest entries deleted", 120, () -> jdbc.queryForObject("SELECT count(*) FROM log_entries WHERE id = ?", Long.class, -150000001L) == 0);
            assertTrue(jdbc.queryForObject("SELECT count(*) FROM log_entries", Long.class) >= limit);
            assertEquals(1L, (long) jdbc.queryForObject("SELECT count(*) FROM log_entries WHERE id = ?", Long.class, -150000001L - limit));
        } finally {
            jdbc.update("DELETE FROM log_entries WHERE message = ?", marker);
        }
    }

    /** The key store of the ClearPass stand-in's self-signed certificate. */
    private static KeyStore clearPassKeys;

    /** A loopback HTTPS stand-in of the ClearPass API: OAuth for client sv/secret, one endpoint with its local user. */
    static HttpsServer clearPassServer() throws Exception {
        File store = File.createTempFile("sv-clearpass", ".p12");
        assertTrue(store.delete());
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "cp",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        clearPassKeys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            clearPassKeys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(clearPassKeys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().toLowerCase();
            String request = new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
            boolean authorized = "Bearer sv-token".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            String body = path.equals("/api/oauth") ? (request.contains("\"client_id\":\"sv\",\"client_secret\":\"secret\"")
                    ? "{\"token_type\":\"Bearer\",\"access_token\":\"sv-token\"}" : null)
                    : !authorized ? null
                    : path.equals("/api/insight/endpoint/mac/0000000f0044") ? "{\"is_online\":true,\"user\":\"sv-user\",\"device_category\":\"Printer\"}"
                    : path.equals("/api/local-user/user-id/sv-user") ? "{\"role_name\":\"Guest\"}" : null;
            byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body != null ? 200 : path.equals("/api/oauth") ? 400 : 404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void clearPassDataOfAHostIsFetchedWhileActiveAndClearedOnStop() throws Exception {
        MacAddress printer = MacAddress.valueOf("00:00:00:0f:00:44");
        packetIn(SWITCH, 2, eth(printer, MacAddress.BROADCAST), new Arp.Builder().opCode(Arp.OpCode.REQ).senderMacAddr(printer)
                .senderIpAddr(ip("10.15.0.44")).targetMacAddr(MacAddress.valueOf("00:00:00:00:00:00")).targetIpAddr(ip("10.15.0.1")).build());
        waitFor("host seen", () -> json("GET", "sc/api/1/hosts/" + printer, null).path("item").has("mac"));
        HttpsServer server = clearPassServer();
        String settings = "{\"data\":{\"clearPassServer\":\"127.0.0.1:" + server.getAddress().getPort()
                + "\",\"clearPassClientId\":\"sv\",\"clearPassClientSecret\":\"%s\"}}";
        try {
            json("PUT", "sc/api/1/settings/clearpass", String.format(settings, "wrong"));
            RunningSpear.Reply untrusted = RunningSpear.call("PUT", "sc/api/1/settings/clearpass", "{\"action\":\"test\"}");
            assertTrue(untrusted.body, untrusted.body.contains("CONNECTION_ERROR"));
            // the server's certificate made trusted, as an administrator adds it to the trust store
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(clearPassKeys);
            SSLContext trusting = SSLContext.getInstance("TLS");
            trusting.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting.getSocketFactory());
            RunningSpear.Reply refused = RunningSpear.call("PUT", "sc/api/1/settings/clearpass", "{\"action\":\"test\"}");
            assertEquals(422, refused.status);
            assertTrue(refused.body, refused.body.contains("INVALID_CREDENTIALS"));
            json("PUT", "sc/api/1/settings/clearpass", String.format(settings, "secret"));
            json("PUT", "sc/api/1/settings/clearpass", "{\"action\":\"test\"}");

            json("PUT", "sc/api/1/settings/clearpass", "{\"action\":\"set_active\",\"data\":{\"clearPassActive\":true}}");
            JsonNode data = waitFor("ClearPass data of the host", 120, () -> {
                JsonNode item = json("GET", "sc/api/1/hosts/" + printer, null).path("item");
                return item.has("clearpass") ? item.path("clearpass") : null;
            });
            assertEquals("Printer", data.path("device_category").asText());
            assertEquals("Guest", data.path("role_name").asText());
        } finally {
            json("PUT", "sc/api/1/settings/clearpass", "{\"action\":\"set_active\",\"data\":{\"clearPassActive\":false}}");
            server.stop(0);
        }
        assertFalse(json("GET", "sc/api/1/hosts/" + printer, null).path("item").has("clearpass"));
    }

    static Set<Long> autoTreeLinks() throws Exception {
        Set<Long> ids = new HashSet<>();
        json("GET", "sc/api/1/topology/1", null).path("item").path("trees").get(0).path("current").path("links").forEach(id -> ids.add(id.asLong()));
        return ids;
    }

    @Test
    public void theAutoTreeFollowsTheLinksOfTheTopology() throws Exception {
        Set<Long> before = autoTreeLinks();
        controller.addSwitch(dpid(4), Arrays.asList(1L, 2L), "switch sv");
        controller.addSwitch(dpid(5), Arrays.asList(1L, 2L), "switch sv");
        RunningSpear.get().links().addLink(dpid(4), 1, dpid(5), 1);
        try {
            Set<Long> added = waitFor("link in the AUTO tree", () -> {
                Set<Long> now = autoTreeLinks();
                now.removeAll(before);
                return now.size() == 1 ? now : null;
            });
            RunningSpear.get().links().removeLink(dpid(4), 1, dpid(5), 1);
            waitFor("link out of the AUTO tree", () -> !autoTreeLinks().containsAll(added));
        } finally {
            controller.removeSwitch(dpid(4));
            controller.removeSwitch(dpid(5));
        }
    }
}
