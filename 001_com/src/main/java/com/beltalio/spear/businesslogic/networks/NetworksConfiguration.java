/*
 * Spring configuration that registers one NetworksService bean, a NetworksServiceImpl built from
 * the five collaborators received through the constructor, while @ComponentScan also picks up
 * annotated beans in this package and below. The HostsManager parameter is marked @Lazy, so Spring
 * passes a proxy that finds the real bean only on first use.
 */
package com.beltalio.spear.businesslogic.networks;

import com.beltalio.spear.businesslogic.hosts.impl.HostsManager;
import com.beltalio.spear.businesslogic.hostsisolations.networks.api.HostIsolationsService;
import com.beltalio.spear.businesslogic.networks.api.NetworksService;
import com.beltalio.spear.businesslogic.networks.impl.NetworksServiceImpl;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.repository.api.NetworkEntityRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@ComponentScan
public class NetworksConfiguration {

	private final NetworkEntityRepository networkEntityRepository;
	private final HostIsolationsService hostIsolationsService;
	private final DatabaseService databaseService;
	private final HostsManager hostsManager;
	private final SettingsService settingsService;
	
	/**
	 * Fields are set once here and only read by networksService(), which hands each one unchanged
	 * to the implementation.
	 */
	@Autowired
	public NetworksConfiguration(NetworkEntityRepository networkEntityRepository,
			HostIsolationsService hostIsolationsService, DatabaseService databaseService,
			SettingsService settingsService,@Lazy HostsManager hostsManager) {
		this.networkEntityRepository = networkEntityRepository;
		this.hostIsolationsService = hostIsolationsService;
		this.databaseService = databaseService;
		this.settingsService = settingsService;
        this.hostsManager = hostsManager;
	}

	@Bean
	public NetworksService networksService() {
		// The argument order differs from the field order: settingsService comes before
		// hostsManager, matching the NetworksServiceImpl constructor.
		return new NetworksServiceImpl(networkEntityRepository, hostIsolationsService, databaseService,settingsService,hostsManager);
	}
}
