package com.beltalio.spear.domain.event.enums;

/**
 * The kind of link change carried by a DirectLinkEvent.
 */
public enum LinkEventType {
    LINK_ADDED,
    LINK_REMOVED
}
