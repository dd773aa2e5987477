/*
 * Which run an action performs: activation, deactivation or restart.
 */
package com.beltalio.spear.domain.entity.enums;

public enum ActionRunType {
    ACTIVATION,
    DEACTIVATION,
    RESTART
}
