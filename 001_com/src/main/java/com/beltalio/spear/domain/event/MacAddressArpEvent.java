/*
 * Groups ARP entries by MAC address: one MAC together with a set of datapath id and ARP entry
 * pairs, so a single event can carry entries from several switches for that MAC.
 */
package com.beltalio.spear.domain.event;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Pair;
import com.beltalio.spear.businesslogic.arp.model.ArpEntry;

import java.util.Set;

public class MacAddressArpEvent {
    private MacAddress macAddress;
    private Set<Pair<DataPathId, ArpEntry>> entries;

    public MacAddressArpEvent(MacAddress macAddress, Set<Pair<DataPathId, ArpEntry>> entries) {
        this.macAddress = macAddress;
        // The set is stored as passed, not copied, so later changes by the caller show through
        // getEntries.
        this.entries = entries;
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    public Set<Pair<DataPathId, ArpEntry>> getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        return "MacAddressArpEvent{" +
                "macAddress=" + macAddress +
                ", entries=" + entries +
                '}';
    }
}
