/*
 * Contract for the host service: lookups of hosts by MAC address or by switch, applying
 * field-level HostsChanges updates, disconnecting single hosts or hosts that collide with new
 * topology links, clearing per-host pass data, removing a tree by id, and counters over the host
 * set (implemented, connected, DHCP and static IP).
 */
package com.beltalio.spear.businesslogic.hosts.api;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

public interface HostsService {
    Collection<Host> getHosts();
    Optional<Host> getHostByMacAdddress(MacAddress macAddress);
    Collection<Host> getHostsConnectedToSwitch(DataPathId switchDpid);
    void updateHosts(HostsChanges hostsUpdate);
    void clearHostsClearPassData();
    void disconnectHostsCollidingWithNewLinks(Set<TopologyLink> newLinks);
    void disconnectHost(MacAddress macAddress);
    long getImplementedHostsCount();
    long getConnectedHostsCount();
    long getHostsWithDhcpIpCount();
    long getHostsWithStaticIpCount();
    void removeTree(Long id);
}
