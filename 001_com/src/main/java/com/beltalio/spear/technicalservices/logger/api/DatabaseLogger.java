package com.beltalio.spear.technicalservices.logger.api;

import com.beltalio.spear.domain.entity.Element;

/**
 * Writes log entries to the database (table log_entries). info, warn and error take a
 * String.format pattern; a message without arguments is stored as it is.
 */
public interface DatabaseLogger
{
    public void warn( String message, Object... args );

    public void info( String message, Object... args );
    
    public void error( String message, Object... args );

    public void user( String message );

    public void elementStateChange( Element element, Boolean state );
}
