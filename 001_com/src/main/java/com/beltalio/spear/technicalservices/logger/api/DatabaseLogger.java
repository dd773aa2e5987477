package com.beltalio.spear.app.api;

public interface Logger
{
    public void warn( String message );

    public void info( String message );
    
    public void error( String message );
}
