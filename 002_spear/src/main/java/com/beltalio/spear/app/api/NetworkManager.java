package com.beltalio.spear.app.api;

import org.springframework.context.Lifecycle;

public interface NetworkManager extends Lifecycle
{
    public void restart();
    
    public void autostart();
}
