/*
 * IP protocols selectable for a flow: ICMP, TCP and UDP.
 */
package com.beltalio.spear.domain.entity.enums;

public enum FlowIpProtocol {
    ICMP,
    TCP,
    UDP
}
