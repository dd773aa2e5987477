/*
 * Defines the ARP service. It covers per-switch ARP entries derived for hosts and routers over a
 * tree topology, full recalculation after topology changes, removal by MAC address, lookup, a
 * periodic watchdog and a human-readable dump. Being a Spring Lifecycle, it can be started and
 * stopped, and it exposes read and write lock calls so callers can guard access to the database.
 */
package com.beltalio.spear.businesslogic.arp.api;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.arp.model.ArpDatabase;
import com.beltalio.spear.businesslogic.arp.model.ArpEntry;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.topology.model.ClusteredTopology;
import com.beltalio.spear.businesslogic.topology.model.Router;

import org.springframework.context.Lifecycle;

public interface ArpService extends Lifecycle {

    void add(DataPathId dpid, ArpEntry arpEntry);

    void updateEntriesAfterTreeTopologyChanged();

    void addArpEntriesForMacAddress(ClusteredTopology tree, DataPathId dpid, BigPortNumber port, MacAddress macAddress, IpAddress ipAddress);

    void addArpEntriesForHost(Host host);

    void addArpEntriesForRouter(Router router);

    void removeArpEntriesForMacAddress(MacAddress macAddress);

    ArpDatabase getArpDatabase();

    ArpEntry get(DataPathId dpid, MacAddress macAddress);

    void watchdog();

    String toStringHuman();

    void writeLock();

    void writeUnlock();

    void readLock();

    void readUnlock();
}
