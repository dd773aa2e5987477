/*
 * Declares reading and updating of two settings objects: the application settings and the network
 * settings.
 */
package com.beltalio.spear.app.api;

import com.beltalio.spear.model.NetworkSettingsEntity;
import com.beltalio.spear.model.Settings;

public interface SettingsService
{
    public Settings getSpearSettings();

    public void updateSpearSettings( Settings settings );

    public NetworkSettingsEntity getNetworkSettings();

    public void updateNetworkSettings( NetworkSettingsEntity networkSettings );
}
