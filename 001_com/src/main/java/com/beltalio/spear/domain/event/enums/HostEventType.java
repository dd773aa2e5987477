package com.beltalio.spear.domain.event.enums;

/**
 * The kind of host change carried by a HostEvent.
 */
public enum HostEventType {
    CHANGED_TO_IMPLEMENTED,
    CHANGED_TO_UNIMPLEMENTED,
    MODIFIED,
    TREE_CHANGED
}
