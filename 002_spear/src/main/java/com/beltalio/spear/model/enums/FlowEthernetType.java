/*
 * Ethernet payload types a flow can match: ARP, IPv4 or IPv6.
 */
package com.beltalio.spear.model.enums;

public enum FlowEthernetType {
    ARP,
    IPV4,
    IPV6
}
