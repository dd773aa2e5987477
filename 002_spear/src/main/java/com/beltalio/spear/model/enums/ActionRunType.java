/*
 * Three ways an action can be run: activation, deactivation and restart.
 */
package com.beltalio.spear.model.enums;

public enum ActionRunType {
    ACTIVATION,
    DEACTIVATION,
    RESTART
}
