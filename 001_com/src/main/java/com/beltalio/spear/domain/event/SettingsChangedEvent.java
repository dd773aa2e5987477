/*
 * Carries both the new and the previous state of two separate settings objects, the general
 * settings and the network settings, so a listener can compare old and new values.
 */
package com.beltalio.spear.domain.event;

import com.beltalio.spear.domain.entity.NetworkSettingsEntity;
import com.beltalio.spear.domain.entity.Settings;

public class SettingsChangedEvent {
    private Settings settings;
    private Settings oldSettings;
    private NetworkSettingsEntity networkSettings;
    private NetworkSettingsEntity oldNetworkSettings;

    /**
     * All four values are passed by position. Since each old and new pair shares a type, passing
     * them in the wrong order swaps them silently.
     */
    public SettingsChangedEvent(Settings settings, Settings oldSettings, NetworkSettingsEntity networkSettings, NetworkSettingsEntity oldNetworkSettings) {
        this.settings = settings;
        this.oldSettings = oldSettings;
        this.networkSettings = networkSettings;
        this.oldNetworkSettings = oldNetworkSettings;
    }

    public Settings getSettings() {
        return settings;
    }

    public Settings getOldSettings() {
        return oldSettings;
    }

    public NetworkSettingsEntity getNetworkSettings() {
        return networkSettings;
    }

    public NetworkSettingsEntity getOldNetworkSettings() {
        return oldNetworkSettings;
    }
}
