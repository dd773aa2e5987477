/*
 * What a flow does with packets: forward, drop or copy them to a VLAN.
 */
package com.beltalio.spear.domain.entity.enums;

public enum FlowActionType {
    FORWARD,
    DROP,
    COPY_PACKET_TO_VLAN
}
