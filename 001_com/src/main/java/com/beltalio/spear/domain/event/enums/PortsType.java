package com.beltalio.spear.domain.event.enums;

/**
 * Which port set of a switch a SwitchPortsChangedEvent reports.
 */
public enum PortsType {
    FORWARDING,
    DISABLED
}
