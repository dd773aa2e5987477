/*
 * Packet categories: ARP, DHCP, DNS, ICMP, OTHER, or ALL packets.
 */
package com.beltalio.spear.domain.entity.enums;

public enum PacketType {
    ARP,
    DHCP,
    DNS,
    ICMP,
    OTHER,
    ALL
}
