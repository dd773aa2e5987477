/*
 * Gives single-row access to the Spear settings and the network settings. Each getter returns the
 * first stored row, creating and saving a default one on first read, and each update writes the
 * passed object back through the database service.
 */
package com.beltalio.spear.app.impl;

import com.beltalio.spear.app.api.SettingsService;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.model.NetworkSettingsEntity;
import com.beltalio.spear.model.Settings;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SettingsServiceImpl implements SettingsService {

    @Autowired
    private DatabaseService databaseService;

    @Override
    public Settings getSpearSettings() {
        List<Settings> result = databaseService.getAll(Settings.class);
        Settings settings;
        // On an empty table a default Settings object is saved before being returned, so the next
        // call finds this row; with several rows, only the first returned by getAll is used.
        if (result.size() == 0) {
            settings = new Settings();
            databaseService.save(settings);
        } else {
            settings = result.get(0);
        }
        return settings;
    }

    @Override
    public void updateSpearSettings(Settings settings) {
        databaseService.update(settings);
    }

    @Override
    public NetworkSettingsEntity getNetworkSettings() {
        List<NetworkSettingsEntity> result = databaseService.getAll(NetworkSettingsEntity.class);
        NetworkSettingsEntity settings;
        if (result.size() == 0) {
            settings = new NetworkSettingsEntity();
            databaseService.save(settings);
        } else {
            settings = result.get(0);
        }
        return settings;
    }

    @Override
    public void updateNetworkSettings(NetworkSettingsEntity settings) {
        databaseService.update(settings);
    }

}
