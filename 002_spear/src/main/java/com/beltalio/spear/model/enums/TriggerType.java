/*
 * Trigger sources; switch-port triggers are the only kind here.
 */
package com.beltalio.spear.model.enums;

public enum TriggerType {
    SWITCH_PORT,
}
