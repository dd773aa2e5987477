package com.beltalio.spear.manager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.MessageEvent;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.instr.ActOutput;
import com.hp.of.lib.msg.OfmPacketIn;
import com.hp.of.lib.msg.OfmPacketOut;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.IpType;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.beltalio.spear.businesslogic.networkprogramming.listener.SpearPacketListener;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.converter.impl.LicenceConverter;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.annotation.AfterContextInitialization;
import com.beltalio.spear.domain.annotation.AfterSpearStart;
import com.beltalio.spear.domain.annotation.BeforeDisable;
import com.beltalio.spear.domain.annotation.BeforeUninstall;
import com.beltalio.spear.domain.annotation.BeforeUpgrade;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.Licence;
import com.beltalio.spear.domain.entity.NetworkSettingsEntity;
import com.beltalio.spear.domain.entity.Settings;
import com.beltalio.spear.domain.entity.enums.TransportProtocol;
import com.beltalio.spear.manager.api.NetworkManager;
import com.beltalio.spear.manager.api.SpearManager;
import com.beltalio.spear.manager.impl.ApplicationManagerImpl;
import com.beltalio.spear.manager.licence.api.LicenceService;
import com.beltalio.spear.manager.licence.impl.LicenceServiceImpl;
import com.beltalio.spear.manager.listener.SpearAppListener;
import com.beltalio.spear.springproxy.SpearSpringProxyConfiguration;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;

import java.lang.reflect.Proxy;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import javax.xml.bind.DatatypeConverter;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.Order;

/** The manager classes and the VLAN-copy packet listener in small Spring contexts, with stand-ins of their services. */
public class ManagerTest {
    static final List<Object> calls = new ArrayList<>();
    static Object listener;

    /** Each call goes to the answer (method name, arguments); a null answer of a boolean method is false. */
    static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            Object result = method.getDeclaringClass() != Object.class ? answer.apply(name, args) : name.equals("equals")
                    ? (Object) (proxy == args[0]) : name.equals("hashCode") ? System.identityHashCode(proxy) : "fake " + type.getName();
            return result == null && method.getReturnType() == boolean.class ? false : result;
        }));
    }

    static AnnotationConfigApplicationContext context(List<Object> fakes, Class<?>... beanClasses) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        fakes.forEach(fake -> context.getBeanFactory().registerSingleton(fake.toString(), fake));
        context.register(beanClasses);
        context.refresh();
        return context;
    }

    static List<Object> take() {
        List<Object> taken = new ArrayList<>(calls);
        calls.clear();
        return taken;
    }

    public static class HooksA {
        @AfterContextInitialization @Order(5) public void init5() { calls.add("init5"); }
        @AfterSpearStart @Order(8) public void start8() { calls.add("start8"); }
        @AfterSpearStart @Order(1) public void start1() { throw new IllegalStateException("failing hook"); }
        @BeforeDisable @Order(2) public void disable2() { calls.add("disable2"); }
        @BeforeUninstall @Order(2) public void uninstall2() { calls.add("uninstall2"); }
        @BeforeUpgrade @Order(2) public void upgrade2() { calls.add("upgrade2"); }
    }

    public static class HooksB {
        @AfterContextInitialization @Order(0) public void init0() { calls.add("init0"); }
        @AfterSpearStart public void startWithoutOrder() { calls.add("startWithoutOrder"); }
        @AfterSpearStart @Order(0) public void start0() { calls.add("start0"); }
        @AfterSpearStart @Order(2) public void start2() { calls.add("start2"); }
        @BeforeDisable @Order(1) public void disable1() { calls.add("disable1"); }
        @BeforeUpgrade @Order(1) public void upgrade1() { calls.add("upgrade1"); }
    }

    @Test
    public void hooksRunInOrderForEachAppEvent() {
        NetworkSettingsEntity networkSettings = new NetworkSettingsEntity() {{ setActive(true); }};
        List<Object> fakes = asList(
                fake(AppService.class, (name, args) -> name.equals("addAppEventListener") ? listener = args[0] : null),
                fake(SpearManager.class, (name, args) -> { calls.add("spearManager." + name); return null; }),
                fake(NetworkManager.class, (name, args) -> { if (name.equals("autostart")) calls.add(name); return null; }),
                fake(SettingsService.class, (name, args) -> name.equals("getNetworkSettings") ? networkSettings : null));
        try (AnnotationConfigApplicationContext context = context(fakes,
                SpearSpringProxyConfiguration.class, ApplicationManagerImpl.class, SpearAppListener.class, HooksA.class, HooksB.class)) {
            assertEquals(asList("init0", "init5"), take());
            AppEventListener appListener = (AppEventListener) listener;
            Application spear = () -> "com.beltalio.spear";
            appListener.handleAppEvent(ApplicationEventType.STARTED, () -> "com.example.other");
            assertEquals(Collections.emptyList(), take());
            // The failing hook (order 1) is logged and skipped; the network starts after the hooks.
            appListener.handleAppEvent(ApplicationEventType.STARTED, spear);
            assertEquals(asList("spearManager.start", "start0", "start2", "start8", "startWithoutOrder", "autostart"), take());
            appListener.handleAppEvent(ApplicationEventType.DISABLING, spear);
            assertEquals(asList("disable1", "disable2", "spearManager.stop"), take());
            appListener.handleAppEvent(ApplicationEventType.UNINSTALLING, spear);
            assertEquals(asList("uninstall2", "spearManager.stop"), take());
            appListener.handleAppEvent(ApplicationEventType.UPGRADING, spear);
            assertEquals(asList("upgrade1", "upgrade2", "spearManager.stop"), take());
        }
    }

    @Test
    public void withoutKeyFileTheTrialIsAnsweredAndKeysAreRefused() throws Exception {
        Settings settings = new Settings();
        List<Object> fakes = asList(fake(DatabaseService.class, (name, args) -> name.equals("getAll") ? new ArrayList<>() : null),
                fake(SettingsService.class, (name, args) -> name.equals("getSpearSettings") ? settings : null));
        try (AnnotationConfigApplicationContext context = context(fakes, LicenceServiceImpl.class, LicenceConverter.class)) {
            LicenceService licenceService = context.getBean(LicenceService.class);
            Licence licence = licenceService.getLicence();
            assertTrue(licence.isTrial() && licenceService.isLicenceActive());
            assertEquals(settings.getInstallationTrialEnd(), licence.getExpirationDate());
            assertEquals(14, (licence.getExpirationDate().getTime() - System.currentTimeMillis() + 60000) / 86400000);
            String body = "{\"number\":\"1\",\"customer\":\"c\",\"expirationDate\":4102444800,\"trial\":false,\"features\":[]}";
            String wellFormedKey = DatatypeConverter.printHexBinary((new String(new char[350]).replace('\0', 'A') + body).getBytes("UTF-8"));
            for (String key : asList(wellFormedKey, "not hex", "41")) {
                try {
                    fail("key accepted: " + licenceService.loadKey(key));
                } catch (InvalidKeyException expected) {
                    assertTrue(licenceService.getLicence().isTrial());
                }
            }
        }
    }

    static MessageContext packetIn(String srcIp) {
        Packet packet = new Packet(new Ethernet.Builder().srcAddr(MacAddress.valueOf("00:00:00:00:00:01")).dstAddr(MacAddress.valueOf("00:00:00:00:00:02")).build(),
                new Ip.Builder().srcAddr(IpAddress.valueOf(srcIp)).dstAddr(IpAddress.valueOf("10.0.0.1")).type(IpType.UDP).build());
        // Cookie -1: the listener tests the packet against the actions of the switch.
        OfmPacketIn packetIn = new OfmPacketIn(ProtocolVersion.V_1_3, BigPortNumber.bpn(1), -1L, Codec.encode(packet));
        return fake(MessageContext.class, (name, args) -> name.equals("getPacketIn") ? packetIn : name.equals("decodedPacket") ? packet
                : fake(MessageEvent.class, (event, eventArgs) -> DataPathId.valueOf("00:00:00:00:00:00:00:01")));
    }

    @Test
    public void matchedPacketIsCopiedToTheActionsVlan() throws Exception {
        Action action = new Action();
        action.setTransportProtocol(TransportProtocol.ANY);
        action.setSourceIpMatch(IpAddress.valueOf("10.0.0.0"));
        action.setSourceIpMatchMask(IpAddress.valueOf("255.255.255.0"));
        action.setFlowActions((ArrayNode) new ObjectMapper().readTree("[{\"type\":\"FORWARD\"},{\"type\":\"COPY_PACKET_TO_VLAN\",\"newVlan\":42}]"));
        List<Object> fakes = asList(fake(DatabaseLogger.class, (name, args) -> null),
                fake(DatabaseService.class, (name, args) -> name.equals("search") ? Collections.singletonList(action) : null),
                fake(ControllerService.class, (name, args) -> { if (name.equals("send")) calls.add(args[0]); else listener = args[0]; return null; }));
        try (AnnotationConfigApplicationContext context = context(fakes, SpearPacketListener.class)) {
            context.getBean(SpearPacketListener.class).start();
            for (String srcIp : asList("10.0.0.7", "10.0.1.7")) ((SequencedPacketListener) listener).event(packetIn(srcIp));
            List<Object> sent = take();
            assertEquals(1, sent.size());
            Packet copy = Codec.decodeEthernet(((OfmPacketOut) sent.get(0)).getData());
            Ethernet ethernet = copy.get(ProtocolId.ETHERNET);
            assertEquals(42, ethernet.vlanId());
            assertEquals(MacAddress.valueOf("FF:FF:FF:FF:FF:FF"), ethernet.dstAddr());
            assertEquals(IpAddress.valueOf("10.0.0.7"), ((Ip) copy.get(ProtocolId.IP)).srcAddr());
            assertEquals(Port.ALL, ((ActOutput) ((OfmPacketOut) sent.get(0)).getActions().get(0)).getPort());
        }
    }
}
