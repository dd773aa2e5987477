/*
 * Runs the application's lifecycle by forwarding start, disable, uninstall and upgrade to
 * SpearManager, and by invoking annotated hook methods on every bean in the Spring context around
 * those calls. Start starts the manager before its hooks run. Disable, uninstall and upgrade run
 * their hooks first and stop the manager last. The event type field is written by callers through
 * the setter and read back through the getter.
 */
package com.beltalio.spear.manager.impl;

import com.hp.sdn.app.ApplicationEventType;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.domain.annotation.AfterContextInitialization;
import com.beltalio.spear.domain.annotation.AfterSpearStart;
import com.beltalio.spear.domain.annotation.BeforeDisable;
import com.beltalio.spear.domain.annotation.BeforeUninstall;
import com.beltalio.spear.domain.annotation.BeforeUpgrade;
import com.beltalio.spear.manager.api.ApplicationManager;
import com.beltalio.spear.manager.api.NetworkManager;
import com.beltalio.spear.manager.api.SpearManager;
import com.beltalio.spear.springproxy.SpearSpringProxy;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
public class ApplicationManagerImpl implements ApplicationManager {

    @Autowired private SpearManager spearManager;
    @Autowired private NetworkManager networkManager;
    @Autowired private SettingsService settingsService;

    /**
     * Holds whatever event type was last passed to the setter. It stays null until the first call.
     */
    private ApplicationEventType applicationEventType;

    /**
     * Runs the @AfterContextInitialization hooks once the context is built.
     */
    @EventListener(ContextRefreshedEvent.class)
    public void afterContextInitialization() {
        runLifecycleHooks(AfterContextInitialization.class);
    }

    @Override
    public void start() {
        // The manager is started before the AfterSpearStart hooks so they run against a started
        // manager. Network autostart comes after the hooks and happens only when the stored
        // network settings are active.
        spearManager.start();
        runLifecycleHooks(AfterSpearStart.class);
        if (settingsService.getNetworkSettings().isActive())
            networkManager.autostart();
    }

    @Override
    public void disable() {
        // Hooks run before the stop so they can still use the running manager; the same order
        // holds in uninstall and upgrade.
        runLifecycleHooks(BeforeDisable.class);
        spearManager.stop();
    }

    @Override
    public void uninstall() {
        runLifecycleHooks(BeforeUninstall.class);
        spearManager.stop();
    }

    @Override
    public void upgrade() {
        runLifecycleHooks(BeforeUpgrade.class);
        spearManager.stop();
    }

    // Invokes every public method carrying the given annotation on all context beans, in @Order
    // order (a method without @Order runs last)
    private void runLifecycleHooks(Class<? extends Annotation> annotation) {
        // Each entry is a triple of bean, method and integer order, so the sort and the invoke
        // loop must cast by position.
        List<Object[]> hooks = new ArrayList<>();
        for (String name : SpearSpringProxy.getBeanDefinitionNames()) {
            Object obj = SpearSpringProxy.getBean(name);
            // getMethods() sees only public methods, including inherited ones. invoke passes no
            // arguments, so annotated methods must take none. findAnnotation also sees the
            // annotation through a CGLIB subclass.
            for (Method method : obj.getClass().getMethods()) {
                if(AnnotationUtils.findAnnotation(method, annotation) != null) {
                    Order order = AnnotationUtils.findAnnotation(method, Order.class);
                    // Ordered.LOWEST_PRECEDENCE is Integer.MAX_VALUE, so an unordered hook sorts
                    // together with one explicitly given that value.
                    hooks.add(new Object[]{obj, method, order == null ? Ordered.LOWEST_PRECEDENCE : order.value()});
                }
            }
        }
        // The sort is ascending, so @Order(1) runs before @Order(5), which runs before an
        // unordered hook. List.sort is stable, so equal orders keep bean-name order and then
        // getMethods order.
        hooks.sort(Comparator.comparingInt(hook -> (Integer) hook[2]));
        for (Object[] hook : hooks) {
            Method method = (Method) hook[1];
            try {
                // Every failure is caught per hook, including InvocationTargetException from the
                // hook body and IllegalArgumentException for a method that takes parameters. Each
                // failure is printed, and the remaining hooks still run.
                method.invoke(hook[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public ApplicationEventType getApplicationEventType() {
        return applicationEventType;
    }

    @Override
    public void setApplicationEventType(ApplicationEventType applicationEventType) {
        this.applicationEventType = applicationEventType;
    }
}
