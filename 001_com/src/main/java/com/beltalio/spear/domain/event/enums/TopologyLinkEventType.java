package com.beltalio.spear.domain.event.enums;

/**
 * The kind of secondary link change carried by a TopologyLinkEvent.
 */
public enum TopologyLinkEventType {
    ADDED_SECONDARY,
    REMOVED_SECONDARY
}
