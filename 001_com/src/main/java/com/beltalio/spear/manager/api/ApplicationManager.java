/*
 * Declares the application's lifecycle operations, plus a getter and setter for the last recorded
 * controller application event type.
 */
package com.beltalio.spear.manager.api;

import com.hp.sdn.app.ApplicationEventType;

public interface ApplicationManager {

    void start();
    void disable();
    void uninstall();
    void upgrade();
    ApplicationEventType getApplicationEventType();
    void setApplicationEventType(ApplicationEventType applicationEventType);
    
}
