/*
 * Stores log messages as timestamped LogEntry records through the injected DatabaseService, one
 * record per call, tagged with the LogEntryType that matches the method. Each public method runs
 * its text through prepare, which formats it and copies it to the file log, and then saves the
 * entry.
 */
package com.beltalio.spear.technicalservices.logger.impl;

import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.Element;
import com.beltalio.spear.domain.entity.LogEntry;
import com.beltalio.spear.domain.entity.enums.LogEntryType;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatabaseLoggerImpl implements DatabaseLogger {

    /**
     * Filled in by Spring; every logging method saves through it.
     */
    @Autowired
    private DatabaseService dbService;

    @Override
    public void info(String msg, Object... args) {
        msg = prepare(LogEntryType.INFO, msg, args);
        LogEntry logEntry = new LogEntry(msg, LogEntryType.INFO, new Date());
        dbService.save(logEntry);
    }

    @Override
    public void warn(String msg, Object... args) {
        msg = prepare(LogEntryType.WARNING, msg, args);
        LogEntry logEntry = new LogEntry(msg, LogEntryType.WARNING, new Date());
        dbService.save(logEntry);
    }

    @Override
    public void error(String msg, Object... args) {
        msg = prepare(LogEntryType.ERROR, msg, args);
        LogEntry logEntry = new LogEntry(msg, LogEntryType.ERROR, new Date());
        dbService.save(logEntry);
    }

    @Override
    public void user(String msg) {
        // No arguments are passed, so prepare never formats user text and a '%' in it is stored
        // unchanged.
        msg = prepare(LogEntryType.USER, msg);
        LogEntry logEntry = new LogEntry(msg, LogEntryType.USER, new Date());
        dbService.save(logEntry);
    }

    @Override
    public void elementStateChange(Element element, Boolean state) {
        // Only Boolean.TRUE maps to ON, so both false and null are logged as OFF.
        String msg = prepare(LogEntryType.ELEMENT_STATE, "%s %s changed state to %s",
                element.getElementType(), element.getName(), Boolean.TRUE.equals(state) ? "ON" : "OFF");
        LogEntry logEntry = new LogEntry(msg, LogEntryType.ELEMENT_STATE, new Date());
        dbService.save(logEntry);
    }

    /**
     * Formats only when there are arguments (pre-formatted messages may contain '%') and echoes
     * the message to the file log under DBLOG.
     */
    private String prepare(LogEntryType type, String msg, Object... args) {
        // For example, ("got %d", 5) gives "got 5", while ("50%") with no arguments stays "50%"
        // instead of making String.format throw.
        String message = args.length > 0 ? String.format(msg, args) : msg;
        LogHelper.log(LogHelper.LogCode.DBLOG, "{}: {}", type, message);
        return message;
    }
}
