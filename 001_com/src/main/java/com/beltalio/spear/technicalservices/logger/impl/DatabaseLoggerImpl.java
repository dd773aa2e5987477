package com.beltalio.spear.app.impl;

import com.beltalio.spear.app.api.Logger;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.model.LogEntry;
import com.beltalio.spear.model.enums.LogEntryType;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LoggerImpl implements Logger {

    @Autowired
    private DatabaseService dbService;

    @Override
    public void info(String msg) {
        LogEntry logEntry = new LogEntry(msg, LogEntryType.INFO, new Date());
        dbService.save(logEntry);
    }

    @Override
    public void warn(String msg) {
        LogEntry logEntry = new LogEntry(msg, LogEntryType.WARNING, new Date());
        dbService.save(logEntry);
    }

    @Override
    public void error(String msg) {
        LogEntry logEntry = new LogEntry(msg, LogEntryType.ERROR, new Date());
        dbService.save(logEntry);
    }
}
