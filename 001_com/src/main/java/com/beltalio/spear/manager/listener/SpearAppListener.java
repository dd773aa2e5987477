/*
 * Connects controller application events to ApplicationManager. While running, it is registered
 * with AppService as an event listener. For events about its own application id, it maps
 * DISABLING, UNINSTALLING, UPGRADING and STARTED to the matching manager call, then records the
 * event type. The bean registers itself after construction and unregisters before destruction. The
 * running flag makes repeated start or stop calls add or remove the listener only once.
 */
package com.beltalio.spear.manager.listener;

import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;
import com.beltalio.spear.manager.api.ApplicationManager;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.Lifecycle;
import org.springframework.stereotype.Component;

@Component
public class SpearAppListener implements AppEventListener, Lifecycle {

    @Autowired private AppService appService;
    @Autowired private ApplicationManager applicationManager;

    /**
     * True exactly while this listener is registered with AppService.
     */
    private boolean running;

    @Override
    public void handleAppEvent(ApplicationEventType applicationEventType, Application application) {
        // Events for any other application id are ignored entirely and are not recorded either.
        if (application.id().equals("com.beltalio.spear")) {
            switch (applicationEventType) {
                case DISABLING:
                    applicationManager.disable();
                    break;
                case UNINSTALLING:
                    applicationManager.uninstall();
                    break;
                case UPGRADING:
                    applicationManager.upgrade();
                    break;
                case STARTED:
                    applicationManager.start();
                    break;
                default:
                    break;
            }
            
            // The type is recorded after the manager call, so during that call the manager still
            // reports the previous event. Types with no matching case are recorded too.
            applicationManager.setApplicationEventType(applicationEventType);
        }
    }

    @Override
    public void start() {
        // Start can be reached both from postConstruct and from a container Lifecycle call; the
        // flag keeps a second call from registering the listener twice.
        if (!running) {
            appService.addAppEventListener(this);
            running = true;
        }
    }

    @Override
    public void stop() {
        if (running) {
            appService.removeAppEventListener(this);
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
    
    @PostConstruct
    private void postConstruct() {
        start();
    }
    
    @PreDestroy
    private void preDestroy() {
        stop();
    }

}
