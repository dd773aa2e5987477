/*
 * Holds one ARP binding of a MAC address, an IP address and a switch port, plus a directToDevice
 * flag. Equality is by value over all four fields. ArpTable relies on it for set membership, and
 * its diff uses it to tell a modified entry from an unchanged one.
 */
package com.beltalio.spear.arp.model;

import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

public class ArpEntry {
	
	private MacAddress macAddress;
	private BigPortNumber port;
	private IpAddress ipAddress;
	private boolean directToDevice;

	public ArpEntry(MacAddress macAddress, IpAddress ipAddress, BigPortNumber port, boolean directToDevice) {
		this.macAddress = macAddress;
		this.port = port;
		this.ipAddress = ipAddress;
		this.directToDevice = directToDevice;
	}

	public MacAddress getMacAddress() {
		return macAddress;
	}

	/**
	 * Each setter changes a field that feeds hashCode, so an entry changed while it sits in a
	 * HashSet such as ArpTable's can no longer be found by contains or remove.
	 */
	public void setMacAddress(MacAddress macAddress) {
		this.macAddress = macAddress;
	}

	public BigPortNumber getPort() {
		return port;
	}

	public void setPort(BigPortNumber port) {
		this.port = port;
	}

	public IpAddress getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(IpAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	public boolean isDirectToDevice() {
		return directToDevice;
	}

	public void setDirectToDevice(boolean directToDevice) {
		this.directToDevice = directToDevice;
	}

	@Override
	public boolean equals(Object  o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ArpEntry arpEntry = (ArpEntry) o;

		// All four fields are compared, and each check tolerates null. Two entries with the same
		// MAC but a different port are unequal, which is how ArpTable.getDifferences tells a
		// modified entry from an unchanged one.
		if (directToDevice != arpEntry.directToDevice) return false;
		if (macAddress != null ? !macAddress.equals(arpEntry.macAddress) : arpEntry.macAddress != null) return false;
		if (port != null ? !port.equals(arpEntry.port) : arpEntry.port != null) return false;
		return ipAddress != null ? ipAddress.equals(arpEntry.ipAddress) : arpEntry.ipAddress == null;
	}

	@Override
	public int hashCode() {
		// Folds the same four fields with the multiplier 31, with null counting as 0, so equal
		// entries always hash equally; directToDevice adds 1 or 0 as the last term.
		int result = macAddress != null ? macAddress.hashCode() : 0;
		result = 31 * result + (port != null ? port.hashCode() : 0);
		result = 31 * result + (ipAddress != null ? ipAddress.hashCode() : 0);
		result = 31 * result + (directToDevice ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return "ArpEntry{" +
				"macAddress=" + macAddress +
				", port=" + port +
				", ipAddress=" + ipAddress +
				", directToDevice=" + directToDevice +
				'}';
	}
}
