/*
 * Lock messages; the single constant prints as "LOCK_MESSAGE.NON_HYBRID_MODE".
 */
package com.beltalio.spear.model.enums;

public enum LockMessage {
    NON_HYBRID_MODE;
    @Override
    public String toString() {
        return "LOCK_MESSAGE." + super.toString();
    }
}
