/*
 * Ethernet frame types used for flows: ARP, IPv4 and IPv6.
 */
package com.beltalio.spear.domain.entity.enums;

public enum FlowEthernetType {
    ARP,
    IPV4,
    IPV6,
}
