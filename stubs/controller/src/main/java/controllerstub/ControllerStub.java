// Stand-in of the controller host: starts OSGi with the host services, the program's bundle activator and its web.xml.
package controllerstub;

import com.hp.api.auth.AuthenticationService;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.msg.OfmPacketOut;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.license.LicenseService;
import com.hp.sdn.adm.system.SequenceService;
import com.hp.sdn.app.ApplicationEventType;
import com.hp.sdn.device.DeviceService;
import com.hp.sdn.link.LinkService;
import com.hp.sdn.topo.TopologyService;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.pkt.Codec;
import com.hp.util.ski.UIExtensionRegistry;
import org.apache.felix.framework.FrameworkFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The controller's part around the program: an OSGi framework whose system bundle holds the host services,
 * SpearActivator started with its context, the program's WEB-INF/web.xml served on a loopback port, and the
 * AppService event STARTED for the program. One start and one stop per object; main() adds typed commands on
 * stdin that play the network.
 */
public class ControllerStub {
    private static final String ACTIVATOR = "com.beltalio.spear.activator.SpearActivator";
    private static final String APPLICATION_ID = "com.beltalio.spear";
    private static final String WEB_XML = "WEB-INF/web.xml";
    private static final String HELP = "commands: switch DPID PORT[,PORT...] [HARDWARE DESCRIPTION] | noswitch DPID"
            + " | link DPID PORT DPID PORT | nolink DPID PORT DPID PORT | packet DPID PORT HEXFRAME [COOKIE]"
            + " | flows [DPID] | packetouts | help | quit";

    private final MemoryControllerService controller = new MemoryControllerService();
    private final MemoryLinkService links = new MemoryLinkService();
    private final MemoryAppService apps = new MemoryAppService();
    private final MemoryUIExtensionRegistry uiExtensions = new MemoryUIExtensionRegistry();
    private final TokenAuthenticationService authentication = new TokenAuthenticationService(UUID.randomUUID().toString());
    private Path storage;
    private Framework framework;
    private BundleActivator activator;
    private Server server;

    /** Starts everything; the web server listens on 127.0.0.1 at the port (0: a free one, see port()). */
    public synchronized void start(int port) throws Exception {
        try {
            storage = Files.createTempDirectory("controller-stub");
            Map<String, String> config = new HashMap<>();
            config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
            config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
            // the stand-in installs no bundles, so it needs no JVM-wide URL handlers
            config.put("felix.service.urlhandlers", "false");
            framework = new FrameworkFactory().newFramework(config);
            framework.start();
            SystemBundleHelper.systemBundle = framework;
            BundleContext context = framework.getBundleContext();
            context.registerService(ControllerService.class, controller, null);
            context.registerService(LinkService.class, links, null);
            context.registerService(AuthenticationService.class, authentication, null);
            context.registerService(LicenseService.class, new NoLicenseService(), null);
            context.registerService(AppService.class, apps, null);
            context.registerService(UIExtensionRegistry.class, uiExtensions, null);
            context.registerService(DeviceService.class, new DeviceService() { }, null);
            context.registerService(TopologyService.class, new TopologyService() { }, null);
            context.registerService(SequenceService.class, new SequenceService() { }, null);

            BundleActivator spearActivator = (BundleActivator) Class.forName(ACTIVATOR).getDeclaredConstructor().newInstance();
            spearActivator.start(context);
            activator = spearActivator;
            server = serve(port);
            apps.send(ApplicationEventType.STARTED, APPLICATION_ID);
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    /** Stops the program (SpearActivator.stop), the web server and the framework. */
    public synchronized void stop() throws Exception {
        Exception failure = null;
        if (activator != null) {
            try {
                activator.stop(framework.getBundleContext());
            } catch (Exception e) {
                failure = e;
            }
            activator = null;
        }
        if (server != null) {
            try {
                server.stop();
            } catch (Exception e) {
                failure = failure == null ? e : failure;
            }
            server = null;
        }
        if (framework != null) {
            try {
                framework.stop();
                framework.waitForStop(10000);
            } catch (Exception e) {
                failure = failure == null ? e : failure;
            }
            framework = null;
        }
        SystemBundleHelper.systemBundle = null;
        controller.shutdown();
        if (storage != null) {
            try (Stream<Path> files = Files.walk(storage)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            storage = null;
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** The port the web server listens on. */
    public synchronized int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** The one token AuthenticationService accepts (cookie X-Auth-Token). */
    public String token() {
        return authentication.token();
    }

    public MemoryControllerService controller() {
        return controller;
    }

    public MemoryLinkService links() {
        return links;
    }

    public MemoryAppService apps() {
        return apps;
    }

    public MemoryUIExtensionRegistry uiExtensions() {
        return uiExtensions;
    }

    /** Serves the program's web.xml from the classpath; the program's classes come from the parent loader, so its statics are shared. */
    private static Server serve(int port) throws Exception {
        URL descriptor = ControllerStub.class.getClassLoader().getResource(WEB_XML);
        if (descriptor == null) {
            throw new IllegalStateException(WEB_XML + " is not on the classpath");
        }
        String url = descriptor.toExternalForm();
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/");
        webapp.setDescriptor(url);
        webapp.setResourceBase(url.substring(0, url.length() - WEB_XML.length()));
        webapp.setParentLoaderPriority(true);
        webapp.setThrowUnavailableOnStartupException(true);
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(webapp);
        try {
            server.start();
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        return server;
    }

    /** Starts the stand-in on -Dcontroller.port (default 8181) and reads commands from stdin until quit or end of input. */
    public static void main(String[] args) throws Exception {
        ControllerStub stub = new ControllerStub();
        try {
            stub.start(Integer.getInteger("controller.port", 8181));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println("controller stand-in: http://localhost:" + stub.port() + "/sc/api/1/... token " + stub.token());
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && stub.command(line, System.out)) {
            System.out.flush();
        }
        stub.stop();
        System.exit(0);
    }

    /** Runs one command line; answers false for quit. */
    boolean command(String line, PrintStream out) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "":
                    break;
                case "switch": {
                    String[] parts = line.trim().split("\\s+", 4);
                    List<Long> ports = new ArrayList<>();
                    for (String port : parts[2].split(",")) {
                        ports.add(Long.parseLong(port));
                    }
                    out.println("connected " + controller.addSwitch(DataPathId.valueOf(parts[1]), ports, parts.length > 3 ? parts[3] : "switch"));
                    break;
                }
                case "noswitch":
                    controller.removeSwitch(DataPathId.valueOf(w[1]));
                    links.removeLinksOf(DataPathId.valueOf(w[1]));
                    out.println("disconnected " + w[1]);
                    break;
                case "link":
                    links.addLink(switchWithPort(w[1], w[2]), Long.parseLong(w[2]), switchWithPort(w[3], w[4]), Long.parseLong(w[4]));
                    out.println("linked " + w[1] + " " + w[2] + " <-> " + w[3] + " " + w[4]);
                    break;
                case "nolink":
                    links.removeLink(DataPathId.valueOf(w[1]), Long.parseLong(w[2]), DataPathId.valueOf(w[3]), Long.parseLong(w[4]));
                    out.println("unlinked " + w[1] + " " + w[2] + " <-> " + w[3] + " " + w[4]);
                    break;
                case "packet": {
                    long cookie = w.length > 4 ? cookie(w[4]) : -1L;
                    boolean blocked = controller.packetIn(DataPathId.valueOf(w[1]), Long.parseLong(w[2]), hex(w[3]), cookie);
                    out.println("packet-in delivered" + (blocked ? ", blocked by a director" : ""));
                    break;
                }
                case "flows":
                    for (DataPathInfo info : w.length > 1 ? Collections.singleton(controller.getDataPathInfo(DataPathId.valueOf(w[1])))
                            : controller.getAllDataPathInfo()) {
                        out.println(info);
                        for (MBodyFlowStats flow : controller.getFlowStats(info.dpid(), TableId.ALL)) {
                            out.println("  table=" + flow.getTableId() + " priority=" + flow.getPriority() + " cookie=0x"
                                    + Long.toHexString(flow.getCookie()) + " idle=" + flow.getIdleTimeout() + " hard="
                                    + flow.getHardTimeout() + " " + flow.getMatch() + " " + flow.getInstructions());
                        }
                    }
                    break;
                case "packetouts":
                    for (MemoryControllerService.SentPacketOut sent : controller.getPacketOuts()) {
                        OfmPacketOut packetOut = sent.packetOut();
                        byte[] data = packetOut.getData();
                        out.println(sent.dpid() + " " + packetOut + (data == null ? ""
                                : " " + Codec.decodeEthernet(data).toDebugString().replace("\n", " | ")));
                    }
                    break;
                case "help":
                    out.println(HELP);
                    break;
                case "quit":
                    return false;
                default:
                    out.println("unknown command; " + HELP);
                    break;
            }
        } catch (RuntimeException e) {
            out.println("error: " + e);
        }
        return true;
    }

    /** The switch, after checking that it is connected and has the port. */
    private DataPathId switchWithPort(String dpid, String port) {
        DataPathId id = DataPathId.valueOf(dpid);
        BigPortNumber number = BigPortNumber.valueOf(Long.parseLong(port));
        for (Port p : controller.getDataPathInfo(id).ports()) {
            if (p.getPortNumber().equals(number)) {
                return id;
            }
        }
        throw new IllegalArgumentException("switch " + dpid + " has no port " + port);
    }

    /** Decimal (-1 = no flow) or hex with 0x. */
    private static long cookie(String text) {
        return text.startsWith("0x") ? Long.parseUnsignedLong(text.substring(2), 16) : Long.parseLong(text);
    }

    /** Hex digits, optionally separated by ':' or '-'. */
    private static byte[] hex(String text) {
        String digits = text.replaceAll("[:-]", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits");
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
