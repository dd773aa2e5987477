/*
 * Whether a schedule is keyed to days of the month or days of the week.
 */
package com.beltalio.spear.domain.entity.enums;

public enum SchedulerType {
    DAY_OF_MONTH,
    DAY_OF_WEEK
}
