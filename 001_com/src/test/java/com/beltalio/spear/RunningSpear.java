package com.beltalio.spear;

import controllerstub.ControllerStub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The whole program, started once per test JVM through SpearActivator inside the controller
 * stand-in, on the local PostgreSQL; and REST calls against its web.xml.
 */
public final class RunningSpear {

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
        ControllerStub s = get();
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + s.port() + "/" + pathAndQuery).openConnection();
        con.setRequestMethod(method);
        if (withToken) {
            con.setRequestProperty("Cookie", "X-Auth-Token=" + s.token());
        }
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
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
