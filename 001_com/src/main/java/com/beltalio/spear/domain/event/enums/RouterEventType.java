package com.beltalio.spear.domain.event.enums;

/**
 * The kind of router change carried by a RouterEvent.
 */
public enum RouterEventType {
    ADDED,
    MODIFIED,
    REMOVED
}
