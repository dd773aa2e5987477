/*
 * Carries an ARP change as a value object: the event type, the datapath id of the switch it
 * concerns and the ARP entry, plus the previous entry when the four-argument constructor is used.
 * There are no setters, so every field stays as the constructor set it.
 */
package com.beltalio.spear.domain.event;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.arp.model.ArpEntry;
import com.beltalio.spear.domain.event.enums.ArpEventType;

public class ArpEvent {
    private ArpEventType arpEventType;
    private DataPathId dpid;
    private ArpEntry arpEntry;
    /**
     * Stays null unless the four-argument constructor supplied it, so readers must check for null
     * before using it.
     */
    private ArpEntry oldEntry;

    public ArpEvent(ArpEventType arpEventType, DataPathId dpid, ArpEntry arpEntry) {
        this.arpEventType = arpEventType;
        this.dpid = dpid;
        this.arpEntry = arpEntry;
    }

    public ArpEvent(ArpEventType arpEventType, DataPathId dpid, ArpEntry arpEntry, ArpEntry oldEntry) {
        this(arpEventType, dpid, arpEntry);
        this.oldEntry = oldEntry;
    }

    public ArpEventType getArpEventType() {
        return arpEventType;
    }

    public DataPathId getDpid() {
        return dpid;
    }

    public ArpEntry getArpEntry() {
        return arpEntry;
    }

    public ArpEntry getOldEntry() {
        return oldEntry;
    }

    @Override
    public String toString() {
        return "ArpEvent{" +
                "arpEventType=" + arpEventType +
                ", dpid=" + dpid +
                ", arpEntry=" + arpEntry +
                ", oldEntry=" + oldEntry +
                '}';
    }
}
