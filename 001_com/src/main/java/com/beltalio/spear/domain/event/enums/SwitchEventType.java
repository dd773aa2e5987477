package com.beltalio.spear.domain.event.enums;

/**
 * The switch state change carried by a DirectSwitchEvent.
 */
public enum SwitchEventType {
    CONNECTED,
    READY,
    DISCONNECTED
}
