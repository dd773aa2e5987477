/*
 * The four element kinds: scheduler, trigger, condition and action.
 */
package com.beltalio.spear.domain.entity.enums;

public enum ElementType {
    SCHEDULER,
    TRIGGER,
    CONDITION,
    ACTION
}
