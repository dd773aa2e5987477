/*
 * Trims the log entry and state change tables: when a table holds more rows than its limit, it
 * looks up the time of the row just past the limit in newest-first order and deletes the rows
 * whose time falls between a fixed early date and that time.
 */
package com.beltalio.spear.app.timertask;

import com.beltalio.spear.app.api.Logger;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.model.LogEntry;
import com.beltalio.spear.model.StateChange;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimerTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DatabaseClean extends TimerTask {
	@Autowired
	private DatabaseService databaseService;
	@Autowired
	private Logger logger;

	public void run() {
		try {
			// Fixed row limits: 50000 log entries and 20000 state changes.
			Integer logEntryLimit = 50000;
			Integer stateChangeLimit = 20000;
			SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// Entries older than the one at the limit position (newest first) are removed
			if (databaseService.count(LogEntry.class) > logEntryLimit) {
				DatabaseQueryDetails dqd = new DatabaseQueryDetails();
				// With newest-first order, offset 50000 and limit 1 return the 50001st newest
				// entry; with 50003 entries that is the entry at index 50000.
				dqd.setOffset(logEntryLimit);
				dqd.setLimit(1);
				dqd.addOrder("time desc");
				List<LogEntry> result = databaseService.search(LogEntry.class, dqd);

				// The lookup can come back empty if rows were removed after the count, and in that
				// case nothing is deleted.
				if (result.size() > 0) {
					DatabaseQueryDetails removeDqd = new DatabaseQueryDetails();
					LogEntry logEntry = result.get(0);
					// The cut time is formatted into the same pattern as the fixed lower bound so
					// that both bounds of the BT filter share one format.
					removeDqd.addFilter("time", FilterOperator.BT, "2000-01-01 00:00:00", formater.format(logEntry.getTime()));
					databaseService.delete(LogEntry.class, removeDqd);
				}
			}

			// State changes are trimmed the same way, with their own limit.
			if (databaseService.count(StateChange.class) > stateChangeLimit) {
				DatabaseQueryDetails dqd = new DatabaseQueryDetails();
				dqd.setOffset(stateChangeLimit);
				dqd.setLimit(1);
				dqd.addOrder("time desc");
				List<StateChange> result = databaseService.search(StateChange.class, dqd);

				if (result.size() > 0) {
					DatabaseQueryDetails removeDqd = new DatabaseQueryDetails();
					StateChange stateChange = result.get(0);
					removeDqd.addFilter("time", FilterOperator.BT, "2000-01-01 00:00:00", formater.format(stateChange.getTime()));
					databaseService.delete(StateChange.class, removeDqd);
				}
			}
		} catch (Exception ex) {
			logger.error("Uknown DatabaseClean timer exception: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
