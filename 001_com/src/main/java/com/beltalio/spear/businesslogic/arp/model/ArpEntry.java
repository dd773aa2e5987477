package com.beltalio.spear.businesslogic.arp.model;

import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * Stores an ARP entry.
 */
public class ArpEntry {

    /**
     * All four fields take part in equals and hashCode; an entry changed through a setter while
     * held in an ArpTable set may no longer be found by contains or remove.
     */
    private MacAddress macAddress;

    private BigPortNumber port;

    private IpAddress ipAddress;

    private boolean directToDevice;

    /**
     * Constructor
     * 
     * @param macAddress the MAC address of the entry.
     * @param ipAddress  the IP address of the entry.
     * @param port       outgoing port.
     */
    public ArpEntry(MacAddress macAddress, IpAddress ipAddress, BigPortNumber port, boolean directToDevice) {
        this.macAddress = macAddress;
        this.port = port;
        this.ipAddress = ipAddress;
        this.directToDevice = directToDevice;
    }

    /**
     * Return the MAC address stored in the entry.
     * 
     * @return MAC address.
     */
    public MacAddress getMacAddress() {
        return macAddress;
    }

    /**
     * Set the MAC address of the entry.
     * 
     * @param macAddress MAC address.
     */
    public void setMacAddress(MacAddress macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Get the port stored in the entry.
     * 
     * @return port.
     */
    public BigPortNumber getPort() {
        return port;
    }

    /**
     * Sets the port of the entry.
     * 
     * @param port port.
     */
    public void setPort(BigPortNumber port) {
        this.port = port;
    }

    /**
     * Returns the IP address of the entry.
     * 
     * @return IP address
     */
    public IpAddress getIpAddress() {
        return ipAddress;
    }

    /**
     * Sets the IP address of the entry.
     * 
     * @param ipAddress IP address
     */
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
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ArpEntry arpEntry = (ArpEntry) o;

        // All four fields must match, so entries with the same MAC address but another port, IP
        // address or flag are distinct and can sit in one set.
        if (directToDevice != arpEntry.directToDevice) {
            return false;
        }
        if (macAddress != null ? !macAddress.equals(arpEntry.macAddress) : arpEntry.macAddress != null) {
            return false;
        }
        if (port != null ? !port.equals(arpEntry.port) : arpEntry.port != null) {
            return false;
        }
        return ipAddress != null ? ipAddress.equals(arpEntry.ipAddress) : arpEntry.ipAddress == null;
    }

    @Override
    public int hashCode() {
        int result = macAddress != null ? macAddress.hashCode() : 0;
        result = 31 * result + (port != null ? port.hashCode() : 0);
        result = 31 * result + (ipAddress != null ? ipAddress.hashCode() : 0);
        // Example: all three objects null and directToDevice true gives 31 * 0 + 1 = 1.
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

    public String toStringHuman() {
        // The trailing "host" marks entries sent direct to a device; otherwise only the two spaces
        // follow the port.
        return "ArpEntry: " + macAddress + "(" + ipAddress + ") > " + port + "  " + (directToDevice ? "host" : "");
    }
}
