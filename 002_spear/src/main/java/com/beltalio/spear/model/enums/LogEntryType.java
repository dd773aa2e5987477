/*
 * Severity levels for log entries: error, warning and info.
 */
package com.beltalio.spear.model.enums;

public enum LogEntryType {
    ERROR,
    WARNING,
    INFO;
}
