/*
 * Declares read and write access to four groups of configuration: the main settings, the network
 * settings, and the DHCP and DNS server lists.
 */
package com.beltalio.spear.businesslogic.settings.api;

import com.beltalio.spear.domain.entity.DhcpServerEntity;
import com.beltalio.spear.domain.entity.DnsServerEntity;
import com.beltalio.spear.domain.entity.NetworkSettingsEntity;
import com.beltalio.spear.domain.entity.Settings;

import java.util.List;

/**
 * Settings service for getting and updated all the services settings.
 */
public interface SettingsService {

	Settings getSpearSettings();

	void updateSpearSettings(Settings spearSettingsEntity);

	NetworkSettingsEntity getNetworkSettings();

	void updateNetworkSettings(NetworkSettingsEntity networkSettings);

	List<DhcpServerEntity> getDhcpServers();

	/**
	 * SettingsServiceImpl treats the list as the complete desired set, ordered by priority, and
	 * deletes stored servers absent from it.
	 */
	void updateDhcpServers(List<DhcpServerEntity> dhcpServers);

	List<DnsServerEntity> getDnsServers();

	void updateDnsServers(List<DnsServerEntity> dnsServers);

}
