/*
 * IP protocols a flow can match: ICMP, TCP or UDP.
 */
package com.beltalio.spear.model.enums;

public enum FlowIpProtocol {
    ICMP,
    TCP,
    UDP
}
