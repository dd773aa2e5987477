/*
 * Declares licence access: reading the current licence, loading a key that can be rejected as
 * invalid or expired, an activity check, and registration of change callbacks.
 */
package com.beltalio.spear.manager.licence.api;

import com.beltalio.spear.domain.entity.Licence;
import com.beltalio.spear.domain.exception.LicenceExpiredException;
import com.beltalio.spear.interfaces.Callback;

import java.security.InvalidKeyException;

public interface LicenceService
{
    public Licence getLicence();
    
    public Licence loadKey( String key ) throws InvalidKeyException, LicenceExpiredException ;
    
    public Boolean isLicenceActive();
    
    public void registerLicenceChangeCallback( Callback callback );
}
