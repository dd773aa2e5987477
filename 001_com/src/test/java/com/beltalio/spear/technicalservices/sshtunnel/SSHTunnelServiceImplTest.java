package com.beltalio.spear.technicalservices.sshtunnel;

import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.domain.entity.Settings;
import com.beltalio.spear.technicalservices.sshtunnel.api.SSHTunnelService;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** SSHTunnelService as its configuration registers it, against Apache MINA SSHD on loopback. */
public class SSHTunnelServiceImplTest {

    private final Settings settings = new Settings();
    private SshServer sshd;
    private File knownHosts;
    private ServerSocket localSsh;
    private ServerSocket localWww;
    private AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private SSHTunnelService tunnel;

    @Before
    public void setUp() throws Exception {
        KeyPair clientKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1"); // port 0: any free port
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPublickeyAuthenticator((user, key, session) -> "spear".equals(user) && KeyUtils.compareKeys(key, clientKey.getPublic()));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        // the server's host key listed in the known_hosts file of a user home of its own
        File home = Files.createTempDirectory("sv-home").toFile();
        knownHosts = new File(home, ".ssh/known_hosts");
        assertTrue(knownHosts.getParentFile().mkdir());
        Files.write(knownHosts.toPath(), ("[127.0.0.1]:" + sshd.getPort() + " "
                + PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("user.home", home.getPath());
        localSsh = echoServer();
        localWww = echoServer();
        settings.setSSHTunActive(true);
        settings.setSSHTunServer("127.0.0.1");
        settings.setSSHTunServerPort(sshd.getPort());
        settings.setSSHTunUser("spear");
        settings.setSSHTunRSAPriv("-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(clientKey.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        settings.setSSHTunSSHPortL(localSsh.getLocalPort());
        settings.setSSHTunSSHPortR(freePort());
        settings.setSSHTunWWWPortL(localWww.getLocalPort());
        settings.setSSHTunWWWPortR(freePort());

        context.getBeanFactory().registerSingleton("settingsService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SettingsService.class}, (p, m, a) -> m.getDeclaringClass() == Object.class ? m.invoke(settings, a) : settings));
        context.register(SSHTunnelServiceConfiguration.class);
        context.refresh();
        tunnel = context.getBean(SSHTunnelService.class);
    }

    @After
    public void tearDown() throws Exception {
        context.close();
        sshd.stop(true);
        localSsh.close();
        localWww.close();
    }

    @Test
    public void opensBothRemoteForwardsAndClosesThemWhenTurnedOff() throws Exception {
        tunnel.restart();
        assertTrue(tunnel.isSSHConnected() && tunnel.isWWWConnected());
        assertArrayEquals(new String[2], new String[] {tunnel.getLastErrorSSH(), tunnel.getLastErrorWWW()});
        assertEquals("ssh", roundTrip(settings.getSSHTunSSHPortR(), "ssh"));
        assertEquals("www", roundTrip(settings.getSSHTunWWWPortR(), "www"));

        settings.setSSHTunActive(false);
        tunnel.restart();
        assertFalse(tunnel.isSSHConnected() || tunnel.isWWWConnected());
        assertNull(tunnel.getLastErrorSSH());
    }

    @Test
    public void unreachableServerGivesBothErrors() throws Exception {
        settings.setSSHTunServerPort(freePort());
        tunnel.restart();
        assertFalse(tunnel.isSSHConnected() || tunnel.isWWWConnected());
        assertTrue(tunnel.getLastErrorSSH(), tunnel.getLastErrorSSH().contains("Connection refused"));
        assertEquals(tunnel.getLastErrorSSH(), tunnel.getLastErrorWWW());
    }

    @Test
    public void aServerWhoseHostKeyIsNotKnownIsRefused() throws Exception {
        Files.write(knownHosts.toPath(), new byte[0]);
        tunnel.restart();
        assertFalse(tunnel.isSSHConnected() || tunnel.isWWWConnected());
        assertTrue(tunnel.getLastErrorSSH(), tunnel.getLastErrorSSH().contains("HostKey"));
    }

    @Test
    public void aRefusedForwardKeepsItsOwnError() throws Exception {
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            settings.setSSHTunWWWPortR(taken.getLocalPort());
            tunnel.restart();
            assertTrue(tunnel.isSSHConnected() && tunnel.getLastErrorSSH() == null);
            assertFalse(tunnel.isWWWConnected());
            assertTrue(tunnel.getLastErrorWWW(), tunnel.getLastErrorWWW().contains("remote port forwarding failed"));
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            return socket.getLocalPort();
        }
    }

    private static ServerSocket echoServer() throws IOException { // answers each connection with the line it received
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) { /* server closed */ }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static String roundTrip(int port, String text) throws IOException {
        try (Socket socket = new Socket("localhost", port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write((text + "\n").getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }
}
