/*
 * Four kinds of element: scheduler, trigger, condition and action.
 */
package com.beltalio.spear.model.enums;

public enum ElementType {
    SCHEDULER,
    TRIGGER,
    CONDITION,
    ACTION
}
