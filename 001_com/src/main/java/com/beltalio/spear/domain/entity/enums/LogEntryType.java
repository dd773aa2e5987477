/*
 * Categories of log entries, from errors and warnings to element state changes and user records.
 */
package com.beltalio.spear.domain.entity.enums;

public enum LogEntryType {
    ERROR,
    WARNING,
    INFO,
    ELEMENT_STATE,
    USER
}
