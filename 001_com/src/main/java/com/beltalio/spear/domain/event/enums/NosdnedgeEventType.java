package com.beltalio.spear.domain.event.enums;

/**
 * The kind of nosdnedge change carried by a NosdnedgeEvent.
 */
public enum NosdnedgeEventType {
    ADDED,
    MODIFIED,
    REMOVED,
    LINK_CHANGED
}
