package com.beltalio.spear.manager.impl;

import com.hp.sdn.app.ApplicationEventType;
import com.beltalio.spear.app.api.NetworkManager;
import com.beltalio.spear.app.api.SettingsService;
import com.beltalio.spear.app.api.SpearManager;
import com.beltalio.spear.manager.annotation.AfterInitialization;
import com.beltalio.spear.manager.api.ApplicationManager;

import java.lang.reflect.Method;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApplicationManagerImpl implements ApplicationManager {

    @Autowired private SpearManager spearManager;
    @Autowired private NetworkManager networkManager;
    @Autowired private SettingsService settingsService;

    private ApplicationEventType applicationEventType;

    @Override
    public void start() {
        spearManager.start();
        // Runs after spearManager.start() and before any network autostart, so annotated methods
        // see a started manager.
        intializeBeans();
        // Network autostart happens only when the stored network settings are active.
        if (settingsService.getNetworkSettings().isActive())
            networkManager.autostart();
    }

    @Override
    public void uninstall() {
        spearManager.stop();
    }

    @Override
    public void upgrade() {
        // An upgrade performs the same stop as an uninstall.
        spearManager.stop();
    }

    // Invokes every public method annotated with @AfterInitialization on all context beans
    private void intializeBeans() {
        for (String name : SpearContext.getBeanDefinitionNames()) {
            Object obj = SpearContext.getBean(name);
            // getMethods() sees only public methods, including inherited ones. invoke passes no
            // arguments, so annotated methods must take none.
            for (Method method : obj.getClass().getMethods()) {
                if(method.isAnnotationPresent(AfterInitialization.class)) {
                    try {
                        method.invoke(obj);
                    } catch (Exception e) {
                        // A failing method is printed and skipped, and the remaining methods still
                        // run.
                        e.printStackTrace();
                    }
                }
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
