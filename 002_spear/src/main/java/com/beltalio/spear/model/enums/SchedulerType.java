/*
 * Scheduler kinds, keyed either by day of month or day of week.
 */
package com.beltalio.spear.model.enums;

public enum SchedulerType {
    DAY_OF_MONTH,
    DAY_OF_WEEK,
}
