package com.beltalio.spear.app.api;

import com.beltalio.spear.exception.LicenceExpiredException;
import com.beltalio.spear.interfaces.Callback;
import com.beltalio.spear.model.Licence;

import java.security.InvalidKeyException;

public interface LicenceService
{
    public Licence getLicence();
    
    public Licence loadKey( String key ) throws InvalidKeyException, LicenceExpiredException ;
    
    public Boolean isLicenceActive();
    
    public void registerLicenceChangeCallback( Callback callback );
}
