/*
 * Kind of trigger: switch port or router, matching the device groups on Trigger.
 */
package com.beltalio.spear.domain.entity.enums;

public enum TriggerType {
    SWITCH_PORT,
    ROUTER
}
