package com.beltalio.spear;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import controllerstub.ControllerStub;
import controllerstub.MemoryControllerService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The whole program, started once per test JVM through SpearActivator inside the controller
 * stand-in, on the local PostgreSQL; and REST calls against its web.xml.
 */
public final class RunningSpear {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static ControllerStub stub;

    private RunningSpear() {
    }

    public static synchronized ControllerStub get() throws Exception {
        if (stub == null) {
            ControllerStub started = new ControllerStub();
            started.start(0);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    started.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            stub = started;
        }
        return stub;
    }

    /** Status and body of a REST call; the token cookie is sent when withToken is set. */
    public static Reply call(String method, String pathAndQuery, String body, boolean withToken) throws Exception {
        return call(method, pathAndQuery, body, withToken, "application/json");
    }

    /** A call with the token and a body of this content type. */
    public static Reply call(String method, String pathAndQuery, String body, String contentType) throws Exception {
        return call(method, pathAndQuery, body, true, contentType);
    }

    private static Reply call(String method, String pathAndQuery, String body, boolean withToken, String contentType) throws Exception {
        ControllerStub s = get();
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + s.port() + "/" + pathAndQuery).openConnection();
        con.setRequestMethod(method);
        if (withToken) {
            con.setRequestProperty("Cookie", "X-Auth-Token=" + s.token());
        }
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = con.getResponseCode();
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                text.write(buf, 0, n);
            }
            in.close();
        }
        return new Reply(status, text.toString("UTF-8"));
    }

    public static Reply call(String method, String pathAndQuery, String body) throws Exception {
        return call(method, pathAndQuery, body, true);
    }

    /** The body of a call answered with 200 (an empty body as an empty object). */
    public static JsonNode json(String method, String pathAndQuery, String body) throws Exception {
        Reply reply = call(method, pathAndQuery, body);
        assertEquals(method + " " + pathAndQuery + " -> " + reply, 200, reply.status);
        return JSON.readTree(reply.body.isEmpty() ? "{}" : reply.body);
    }

    /** The "errors" of a call answered with 422. */
    public static JsonNode refused(String method, String pathAndQuery, String body) throws Exception {
        Reply reply = call(method, pathAndQuery, body);
        assertEquals(method + " " + pathAndQuery + " -> " + reply, 422, reply.status);
        return JSON.readTree(reply.body).path("errors");
    }

    public static String q(String queryValue) throws Exception {
        return URLEncoder.encode(queryValue, "UTF-8");
    }

    /** Polls for up to 60 s (the scheduled jobs run every few seconds) until the answer is neither null nor false. */
    public static <T> T waitFor(String what, Callable<T> answer) throws Exception {
        return waitFor(what, 60, answer);
    }

    public static <T> T waitFor(String what, int seconds, Callable<T> answer) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        for (T value; ; Thread.sleep(200)) {
            if ((value = answer.call()) != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
        }
    }

    /** Connects the switch with the ports at the host and answers its database id once topology discovery took it in. */
    public static long connectSwitch(DataPathId dpid, Long... ports) throws Exception {
        get().controller().addSwitch(dpid, Arrays.asList(ports), "test switch");
        return waitFor("switch " + dpid + " in the topology", () -> {
            for (JsonNode sw : json("GET", "sc/api/1/shared?action=select_switches", null).path("items")) {
                if (DataPathId.valueOf(sw.path("dpid").asText()).equals(dpid)) {
                    return sw.path("id").asLong();
                }
            }
            return null;
        });
    }

    /** The flow with this cookie that the switch holds, or null. */
    public static MBodyFlowStats flow(DataPathId dpid, long cookie) throws Exception {
        for (MBodyFlowStats flow : get().controller().getFlowStats(dpid, TableId.ALL)) {
            if (flow.getCookie() == cookie) {
                return flow;
            }
        }
        return null;
    }

    /** The frames of the packet-outs sent to the switch on this VLAN, from the packet-out with this index on. */
    public static List<Packet> vlanCopies(DataPathId dpid, int vlan, int from) throws Exception {
        List<MemoryControllerService.SentPacketOut> sent = get().controller().getPacketOuts();
        List<Packet> copies = new ArrayList<>();
        for (MemoryControllerService.SentPacketOut out : sent.subList(from, sent.size())) {
            Packet packet = out.packetOut().getData() == null ? null : Codec.decodeEthernet(out.packetOut().getData());
            if (packet != null && out.dpid().equals(dpid) && ((Ethernet) packet.get(ProtocolId.ETHERNET)).vlanId() == vlan) {
                copies.add(packet);
            }
        }
        return copies;
    }

    public static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
