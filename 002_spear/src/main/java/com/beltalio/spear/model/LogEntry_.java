package com.beltalio.spear.model;

import com.beltalio.spear.model.enums.LogEntryType;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The static metamodel for {@link LogEntry}.
 */
@StaticMetamodel(LogEntry.class)
public abstract class LogEntry_ extends com.beltalio.spear.model.BaseEntity_ {

    /**
     * Log message.
     */
    public static volatile SingularAttribute<LogEntry, String> message;

    /**
     * Time field.
     */
    public static volatile SingularAttribute<LogEntry, Date> time;

    /**
     * Read flag.
     */
    public static volatile SingularAttribute<LogEntry, Boolean> read;

    /**
     * Log type.
     */
    public static volatile SingularAttribute<LogEntry, LogEntryType> type;

}
