/*
 * Static JPA metamodel of LogEntry, providing typed Criteria paths to its read flag, time, message
 * and LogEntryType type, such as a filter on read combined with an ordering on time.
 */
package com.beltalio.spear.domain.entity;

import com.beltalio.spear.domain.entity.enums.LogEntryType;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(LogEntry.class)
public abstract class LogEntry_ extends BaseEntity_ {
    public static volatile SingularAttribute<LogEntry, Boolean> read;
    public static volatile SingularAttribute<LogEntry, Date> time;
    public static volatile SingularAttribute<LogEntry, String> message;
    public static volatile SingularAttribute<LogEntry, LogEntryType> type;
}
