/*
 * Router trigger conditions: router up or down, or WAN quality above or below a threshold.
 */
package com.beltalio.spear.domain.entity.enums;

public enum RouterTriggerType {
    ROUTER_UP,
    ROUTER_DOWN,
    WAN_QUALITY_ABOVE,
    WAN_QUALITY_BELOW;
}
