/*
 * Trims three tables through DatabaseService on a fixed 30-second schedule: log entries and state
 * changes are cut back to configured counts, and WAN connection quality records older than two
 * months are deleted. Both count-based trims follow one pattern: count the rows, and if the count
 * is over the limit, find the row at position limit in newest-first order and delete every row
 * strictly older than its time.
 */
package com.beltalio.spear.dao.impl;

import com.mysema.query.jpa.impl.JPADeleteClause;
import com.mysema.query.jpa.impl.JPAQuery;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.LogEntry;
import com.beltalio.spear.domain.entity.QLogEntry;
import com.beltalio.spear.domain.entity.QStateChange;
import com.beltalio.spear.domain.entity.QWANConnectionQualityEntity;
import com.beltalio.spear.domain.entity.StateChange;
import com.beltalio.spear.utils.datetime.DateUtil;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DatabaseCleaner {

    private final DatabaseService databaseService;
    /**
     * Row-count limits read from the database.log.entries.limit and database.state.changes.limit
     * properties.
     */
    private final int LOG_ENTRIES_LIMIT;
    private final int STATE_CHANGES_LIMIT;

    @Autowired
    public DatabaseCleaner(DatabaseService databaseService,
                           @Value("${database.log.entries.limit}") int logEntriesLimit,
                           @Value("${database.state.changes.limit}") int stateChangesLimit) {
        this.databaseService = databaseService;
        LOG_ENTRIES_LIMIT = logEntriesLimit;
        STATE_CHANGES_LIMIT = stateChangesLimit;
    }

    /**
     * fixedRate starts a run every 30000 ms counted from the previous start; within one run the
     * three cleanups go in this order.
     */
    @Scheduled(fixedRate = 30000)
    public void run() {
        cleanOldLogEntries();
        cleanOldStateChanges();
        cleanOldWANQualityStatistics();
    }

    private void cleanOldWANQualityStatistics() {
        // The cutoff is recomputed from the current time on each run, and only rows with a time
        // strictly before it are removed.
        Date twoMonthsAgo = DateUtil.addMonths(new Date(), -2);

        QWANConnectionQualityEntity qwanConnectionQualityEntity = QWANConnectionQualityEntity.wANConnectionQualityEntity;
        JPADeleteClause deleteQuery = databaseService.getDeleteQuery(qwanConnectionQualityEntity)
                .where(qwanConnectionQualityEntity.time.before(twoMonthsAgo));
        databaseService.execute(deleteQuery);
    }

    private void cleanOldStateChanges() {
        if (databaseService.count(StateChange.class) > STATE_CHANGES_LIMIT) {
            QStateChange qStateChange = QStateChange.stateChange;
            // Newest first, skip LIMIT rows and take one: with a limit of 1000 and 1500 rows this
            // fetches the 1001st newest change. Deleting rows strictly before its time keeps it
            // and the 1000 newer ones, plus any others with that exact time.
            JPAQuery query = databaseService
                    .getQuery()
                    .from(qStateChange)
                    .offset(STATE_CHANGES_LIMIT)
                    .limit(1)
                    .orderBy(qStateChange.time.desc());

            List<StateChange> result = query.list(qStateChange);

            // The list can be empty if rows were removed between the count and this query, and
            // then nothing is deleted.
            if (result.size() > 0) {
                StateChange stateChange = result.get(0);
                JPADeleteClause deleteQuery = databaseService.getDeleteQuery(qStateChange)
                        .where(qStateChange.time.before(stateChange.getTime()));
                databaseService.execute(deleteQuery);
            }
        }
    }

    private void cleanOldLogEntries() {
        if (databaseService.count(LogEntry.class) > LOG_ENTRIES_LIMIT) {
            QLogEntry qLogEntry = QLogEntry.logEntry;

            // Same cutoff rule as for state changes, using the log entry limit.
            JPAQuery query = databaseService
                    .getQuery()
                    .from(qLogEntry)
                    .offset(LOG_ENTRIES_LIMIT)
                    .limit(1)
                    .orderBy(qLogEntry.time.desc());

            List<LogEntry> result = query.list(qLogEntry);

            if (result.size() > 0) {
                LogEntry logEntry = result.get(0);
                JPADeleteClause deleteQuery = databaseService.getDeleteQuery(qLogEntry)
                        .where(qLogEntry.time.before(logEntry.getTime()));
                databaseService.execute(deleteQuery);
            }
        }
    }
}
