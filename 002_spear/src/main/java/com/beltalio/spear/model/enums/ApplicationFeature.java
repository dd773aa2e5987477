/*
 * Application features that can be enabled; only VLAN copy exists here.
 */
package com.beltalio.spear.model.enums;

public enum ApplicationFeature {
    VLAN_COPY
}
