/*
 * Link state of a port, either up or down.
 */
package com.beltalio.spear.domain.entity.enums;

public enum PortState {
    UP, DOWN
}
