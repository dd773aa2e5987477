package com.beltalio.spear.manager.api;

/**
 * Lifecycle actions driven by application events.
 */
public interface ApplicationManager {

    void start();
    void disable();
    void uninstall();
    void upgrade();
    
}
