/*
 * Keeps the main settings, the network settings and the DHCP and DNS server lists in memory,
 * loading them from the database once after construction and serving the getters from those
 * fields. Each update writes through the database service, then reloads the affected field from
 * the database. Updates of the two settings objects also publish a SettingsChangedEvent carrying
 * the new and previous values, while the server list updates publish nothing.
 */
package com.beltalio.spear.businesslogic.settings.impl;

import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.domain.entity.DhcpServerEntity;
import com.beltalio.spear.domain.entity.DnsServerEntity;
import com.beltalio.spear.domain.entity.NetworkSettingsEntity;
import com.beltalio.spear.domain.entity.Settings;
import com.beltalio.spear.domain.event.SettingsChangedEvent;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Implementation of Settings Service.
 */
@Service
public class SettingsServiceImpl implements SettingsService {

	private final DatabaseService databaseService;
	private final ApplicationEventPublisher publisher;

	/**
	 * Cached copies filled by postConstruct; getters return these directly, so database changes
	 * made elsewhere are not seen until the matching update method reloads them.
	 */
	private Settings settings;
	private NetworkSettingsEntity networkSettings;
	private List<DhcpServerEntity> dhcpServers;
	private List<DnsServerEntity> dnsServers;

	@Autowired
	public SettingsServiceImpl(final DatabaseService databaseService, final ApplicationEventPublisher publisher) {
		this.databaseService = databaseService;
		this.publisher = publisher;
	}

	@PostConstruct
	private void postConstruct() {
		settings = getSpearSettingsFromDb();
		networkSettings = getNetworkSettingsFromDb();
		dhcpServers = getDhcpServersFromDb();
		dnsServers = getDnsServersFromDb();
	}

	@Override
	public Settings getSpearSettings() {
		return settings;
	}

	@Override
	public void updateSpearSettings(final Settings settings) {
		// Read before writing so the event can carry the stored state as it was before this
		// update.
		final Settings oldSettings = getSpearSettingsFromDb();

		databaseService.update(settings);
		this.settings = getSpearSettingsFromDb();

		// Network settings are passed as both new and old, so listeners see only the settings pair
		// differ.
		publisher.publishEvent(new SettingsChangedEvent(this.settings, oldSettings, this.networkSettings, this.networkSettings));
	}

	@Override
	public NetworkSettingsEntity getNetworkSettings() {
		return networkSettings;
	}

	@Override
	public void updateNetworkSettings(final NetworkSettingsEntity settings) {
		final NetworkSettingsEntity oldSettings = getNetworkSettingsFromDb();

		databaseService.update(settings);
		this.networkSettings = getNetworkSettingsFromDb();

		// Mirrors updateSpearSettings: the main settings go in as both new and old.
		publisher.publishEvent(new SettingsChangedEvent(this.settings, this.settings, this.networkSettings, oldSettings));
	}

	@Override
	public List<DhcpServerEntity> getDhcpServers() {
		return dhcpServers;
	}

	@Override
	public void updateDhcpServers(final List<DhcpServerEntity> servers) {
		// This is a copy of the cached list, so removing from it leaves only the stored servers
		// absent from the new list; the field is reloaded at the end.
		final List<DhcpServerEntity> dhcpServersToRemove = new ArrayList<>(getDhcpServers());
		// Priorities follow list position starting at 1: for [A, B, C] they become 1, 2, 3, and
		// the reload sorted by ascending priority returns the same order.
		int i = 1;
		for (final DhcpServerEntity s : servers) {
			dhcpServersToRemove.remove(s);
			s.setPriority(i++);
			databaseService.update(s);
		}

		// Stored servers missing from the new list are deleted only after all kept ones have been
		// updated.
		for (final DhcpServerEntity entity : dhcpServersToRemove) {
			databaseService.delete(entity);
		}
		dhcpServers = getDhcpServersFromDb();
	}

	@Override
	public List<DnsServerEntity> getDnsServers() {
		return dnsServers;
	}

	@Override
	public void updateDnsServers(final List<DnsServerEntity> servers) {
		// Same removal and renumbering scheme as updateDhcpServers, applied to DNS servers.
		final List<DnsServerEntity> dnsServersToRemove = new ArrayList<>(getDnsServers());
		int i = 1;
		for (final DnsServerEntity s : servers) {
			dnsServersToRemove.remove(s);
			s.setPriority(i++);
			databaseService.update(s);
		}

		for (final DnsServerEntity entity : dnsServersToRemove) {
			databaseService.delete(entity);
		}
		dnsServers = getDnsServersFromDb();
	}

	private Settings getSpearSettingsFromDb() {
		final List<Settings> result = databaseService.getAll(Settings.class);
		final Settings settings;
		// An empty table gets a default row, saved so later reads find it; when there are several
		// rows, only the first is used.
		if (result.size() == 0) {
			settings = new Settings();
			databaseService.save(settings);
		}
		else {
			settings = result.get(0);
		}
		return settings;
	}

	private NetworkSettingsEntity getNetworkSettingsFromDb() {
		final List<NetworkSettingsEntity> result = databaseService.getAll(NetworkSettingsEntity.class);
		final NetworkSettingsEntity settings;
		if (result.size() == 0) {
			settings = new NetworkSettingsEntity();
			settings.setActive(true);
			// Defaults are written only when no network settings row exists yet.
			settings.setHostLimit(100);
			settings.setHostLimitPerPort(9999);
			databaseService.save(settings);
		}
		else {
			settings = result.get(0);
		}
		return settings;
	}

	private List<DhcpServerEntity> getDhcpServersFromDb() {
		final DatabaseQueryDetails dqd = new DatabaseQueryDetails();
		// Ascending priority order matches the 1-based positions assigned by the update methods.
		dqd.addOrder("priority asc");
		return databaseService.search(DhcpServerEntity.class, dqd);
	}

	private List<DnsServerEntity> getDnsServersFromDb() {
		final DatabaseQueryDetails dqd = new DatabaseQueryDetails();
		dqd.addOrder("priority asc");
		return databaseService.search(DnsServerEntity.class, dqd);
	}
}
