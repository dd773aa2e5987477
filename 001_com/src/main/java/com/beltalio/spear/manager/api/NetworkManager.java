package com.beltalio.spear.manager.api;

import org.springframework.context.Lifecycle;

public interface NetworkManager extends Lifecycle
{
    public void restart();
    
    public void autostart();

    /**
     * Restarts the network with the entire topology read again.
     */
    public void restartWithEntireTopology();
}
