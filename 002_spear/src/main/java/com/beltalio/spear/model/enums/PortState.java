/*
 * Link state of a switch port: up or down.
 */
package com.beltalio.spear.model.enums;

public enum PortState {
    UP,
    DOWN;
}
