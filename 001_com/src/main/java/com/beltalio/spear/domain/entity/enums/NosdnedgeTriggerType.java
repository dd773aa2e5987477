/*
 * Nosdnedge trigger conditions: the object coming up or going down.
 */
package com.beltalio.spear.domain.entity.enums;

public enum NosdnedgeTriggerType {
    NOSDNEGDE_UP,
    NOSDNEDGE_DOWN
}
