package com.beltalio.spear.manager;

import com.beltalio.spear.RunningSpear;
import com.beltalio.spear.manager.report.ReportRequest;
import com.beltalio.spear.springproxy.SpearSpringProxy;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The usage report of the running program reaches the receiver that report.request.url names, on
 * this machine: install id, version and element counts, form-encoded.
 */
public class UsageReportJobTest {

    @Test
    public void theReportIsPostedToTheConfiguredReceiver() throws Exception {
        RunningSpear.get();
        URI url = URI.create(SpearSpringProxy.getApplicationContext().getEnvironment().getProperty("report.request.url"));
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        receiver.createContext(url.getPath(), exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            received.offer(exchange.getRequestMethod() + " " + body.toString("UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        try {
            SpearSpringProxy.getBean(ReportRequest.class).run();
            String report = received.poll(60, TimeUnit.SECONDS);
            assertNotNull(report);
            assertTrue(report, report.startsWith("POST controller_id="));
            assertTrue(report, report.matches(".*&version=[^&]+&actions_count=\\d+&triggers_count=\\d+&conditions_count=\\d+&schedulers_count=\\d+"));
        } finally {
            receiver.stop(0);
        }
    }
}
