package com.beltalio.spear.manager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.domain.annotation.AfterContextInitialization;
import com.beltalio.spear.domain.annotation.AfterSpearStart;
import com.beltalio.spear.domain.annotation.BeforeDisable;
import com.beltalio.spear.domain.annotation.BeforeUninstall;
import com.beltalio.spear.domain.annotation.BeforeUpgrade;
import com.beltalio.spear.domain.entity.NetworkSettingsEntity;
import com.beltalio.spear.manager.api.NetworkManager;
import com.beltalio.spear.manager.api.SpearManager;
import com.beltalio.spear.manager.impl.ApplicationManagerImpl;
import com.beltalio.spear.manager.listener.SpearAppListener;
import com.beltalio.spear.springproxy.SpearSpringProxyConfiguration;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.Order;

/** The lifecycle hooks run by the manager classes for each app event, in a small Spring context with stand-ins of their services. */
public class ManagerTest {
    static final List<Object> calls = new ArrayList<>();
    static AppEventListener listener;

    /** Each call goes to the answer (method name, arguments); a null answer of a boolean method is false. */
    static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            Object result = method.getDeclaringClass() != Object.class ? answer.apply(name, args) : name.equals("equals")
                    ? (Object) (proxy == args[0]) : name.equals("hashCode") ? System.identityHashCode(proxy) : "fake " + type.getName();
            return result == null && method.getReturnType() == boolean.class ? false : result;
        }));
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
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        for (Object fake : asList(
                fake(AppService.class, (name, args) -> name.equals("addAppEventListener") ? listener = (AppEventListener) args[0] : null),
                fake(SpearManager.class, (name, args) -> { calls.add("spearManager." + name); return null; }),
                fake(NetworkManager.class, (name, args) -> { if (name.equals("autostart")) calls.add(name); return null; }),
                fake(SettingsService.class, (name, args) -> name.equals("getNetworkSettings") ? networkSettings : null))) {
            context.getBeanFactory().registerSingleton(fake.toString(), fake);
        }
        context.register(SpearSpringProxyConfiguration.class, ApplicationManagerImpl.class, SpearAppListener.class, HooksA.class, HooksB.class);
        context.refresh();
        try {
            assertEquals(asList("init0", "init5"), take());
            Application spear = () -> "com.beltalio.spear";
            listener.handleAppEvent(ApplicationEventType.STARTED, () -> "com.example.other");
            assertEquals(Collections.emptyList(), take());
            // The failing hook (order 1) is logged and skipped; the network starts after the hooks.
            listener.handleAppEvent(ApplicationEventType.STARTED, spear);
            assertEquals(asList("spearManager.start", "start0", "start2", "start8", "startWithoutOrder", "autostart"), take());
            listener.handleAppEvent(ApplicationEventType.DISABLING, spear);
            assertEquals(asList("disable1", "disable2", "spearManager.stop"), take());
            listener.handleAppEvent(ApplicationEventType.UNINSTALLING, spear);
            assertEquals(asList("uninstall2", "spearManager.stop"), take());
            listener.handleAppEvent(ApplicationEventType.UPGRADING, spear);
            assertEquals(asList("upgrade1", "upgrade2", "spearManager.stop"), take());
        } finally {
            context.close();
        }
    }
}
