/*
 * Declares control of the Spear application: start and stop, activation and deactivation, plus
 * version and active-state queries.
 */
package com.beltalio.spear.manager.api;

public interface SpearManager
{
    public void start();
    
    public void stop();
    
    public void activateSpearApplication();
    
    public void deactivateSpearApplication();

    public String getVersion();

    public boolean isApplicationActive();
}
