/*
 * What a flow does with matched packets: forward, drop or copy them to a VLAN.
 */
package com.beltalio.spear.model.enums;

public enum FlowActionType {
    FORWARD,
    DROP,
    COPY_PACKET_TO_VLAN;
}
