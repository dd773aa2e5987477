package com.beltalio.spear.domain.entity.enums;

/**
 * Enum which needed to parametrize standard message "LOCK_MESSAGE.NON_HYBRID_MODE".
 */
public enum LockMessage {
    NON_HYBRID_MODE,
    ;

    /**
     * Returns the full prefixed key. The name() method still returns only NON_HYBRID_MODE.
     */
    @Override
    public String toString() {
        return "LOCK_MESSAGE." + super.toString();
    }
}
