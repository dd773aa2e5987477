/*
 * Holds static counters for blocked DHCP, DNS and ARP packets, shared by the whole program, each
 * read through a getter and cleared by its reset method. The DHCP and DNS counts also have
 * increment methods.
 */
package com.beltalio.spear.utils.packetcounter;

/**
 * <h2> PacketCounter </h2>
 * @desc utility class for packet specific counters
 */
public class PacketCounter {

    /**
     * Package-private, so other classes in this package can read or change it directly without
     * going through the methods.
     */
    static long blockedDhcpPacketCount = 0;

    static long blockedDnsPacketCount = 0;

    static long blockedArpPacketCount = 0;

    // dhcp

    public static void incrementBlockedDhcpPacketCount(){
        blockedDhcpPacketCount++;
    }

    public static void resetBlockedDhcpPacketCount() {
        PacketCounter.blockedDhcpPacketCount = 0;
    }

    public static long getBlockedDhcpPacketCount() {
        return blockedDhcpPacketCount;
    }

    // dns

    public static void incrementBlockedDnsPacketCount() {
        blockedDnsPacketCount++;
    }

    public static void resetBlockedDnsPacketCount() {
        blockedDnsPacketCount = 0;
    }

    public static long getBlockedDnsPacketCount() {
        return blockedDnsPacketCount;
    }

    public static void resetBlockedArpPacketCount() {
        blockedArpPacketCount = 0;
    }

    public static long getBlockedArpPacketCount() {
        return blockedArpPacketCount;
    }
}
