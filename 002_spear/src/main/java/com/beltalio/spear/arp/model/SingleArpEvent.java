/*
 * Describes a change to one ARP entry on one datapath and passes SINGLE_ARP_EVENT to the base
 * class. A SingleArpEventType gives the kind of change, and arpEntry holds the entry concerned.
 * oldEntry holds a second entry and is filled only by the four-argument constructor.
 */
package com.beltalio.spear.arp.model;

import com.hp.of.lib.dt.DataPathId;

public class SingleArpEvent extends ArpEvent {
	
	private SingleArpEventType singleArpEventType;
	private DataPathId dpid;
	private ArpEntry arpEntry;
	private ArpEntry oldEntry;

	/**
	 * With this three-argument form oldEntry stays null.
	 */
	public SingleArpEvent(SingleArpEventType singleArpEventType, DataPathId dpid, ArpEntry arpEntry) {
		super(ArpEventType.SINGLE_ARP_EVENT);
		this.singleArpEventType = singleArpEventType;
		this.dpid = dpid;
		this.arpEntry = arpEntry;
	}
	
	public SingleArpEvent(SingleArpEventType singleArpEventType, DataPathId dpid, ArpEntry arpEntry, ArpEntry oldEntry) {
		super(ArpEventType.SINGLE_ARP_EVENT);
		this.singleArpEventType = singleArpEventType;
		this.dpid = dpid;
		this.arpEntry = arpEntry;
		this.oldEntry = oldEntry;
	}

	public SingleArpEventType getSingleArpEventType() {
		return singleArpEventType;
	}

	public void setSingleArpEventType(SingleArpEventType singleArpEventType) {
		this.singleArpEventType = singleArpEventType;
	}

	public DataPathId getDpid() {
		return dpid;
	}

	public void setDpid(DataPathId dpid) {
		this.dpid = dpid;
	}

	public ArpEntry getArpEntry() {
		return arpEntry;
	}

	public void setArpEntry(ArpEntry arpEntry) {
		this.arpEntry = arpEntry;
	}

	public ArpEntry getOldEntry() {
		return oldEntry;
	}

	public void setOldEntry(ArpEntry oldEntry) {
		this.oldEntry = oldEntry;
	}

	/**
	 * Equality uses the type, dpid and arpEntry only, so two events that differ just in oldEntry
	 * are equal. dpid and arpEntry are dereferenced directly, so both must be non-null.
	 */
	@Override
	public boolean equals(Object  o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SingleArpEvent that = (SingleArpEvent) o;

		if (singleArpEventType != that.singleArpEventType) return false;
		if (!dpid.equals(that.dpid)) return false;
		return arpEntry.equals(that.arpEntry);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal events hash equally;
		// singleArpEventType must also be non-null here.
		int result = singleArpEventType.hashCode();
		result = 31 * result + dpid.hashCode();
		result = 31 * result + arpEntry.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "SingleArpEvent{" +
				"singleArpEventType=" + singleArpEventType +
				", dpid=" + dpid +
				", arpEntry=" + arpEntry +
				", oldEntry=" + oldEntry +
				'}';
	}
}
