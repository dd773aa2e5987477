/*
 * Enumerates application features; the only constant is VLAN_COPY.
 */
package com.beltalio.spear.domain.entity.enums;

public enum ApplicationFeature {
    VLAN_COPY,
}
