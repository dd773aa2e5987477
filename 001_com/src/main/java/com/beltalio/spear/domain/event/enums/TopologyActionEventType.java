package com.beltalio.spear.domain.event.enums;

/**
 * Start and end marks of topology change applying and of topology reset.
 */
public enum TopologyActionEventType {
    CHANGES_APPLYING_START,
    CHANGES_APPLYING_END,
    RESET_START,
    RESET_END
}
