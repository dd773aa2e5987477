package com.beltalio.spear.domain.entity.enums;

/**
 * Represents link state of a connected point.
 */
public enum ConnectionPointStatus {
    /**
     * Declaration order fixes ordinal(): UP is 0 and DOWN is 1.
     */
    UP,
    DOWN
}
