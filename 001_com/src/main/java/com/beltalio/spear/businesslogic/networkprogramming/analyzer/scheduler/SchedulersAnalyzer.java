/*
 * Loads every stored scheduler and decides whether each one is active at the moment of the call,
 * using the helper's injected clock. getAnalyzedSchedulers walks the repository list and calls
 * analyzeScheduler for each entry. analyzeScheduler combines the helper's inclusive hour-range
 * check with either a weekday flag or a day-of-month match, chosen by the scheduler type.
 */
package com.beltalio.spear.businesslogic.networkprogramming.analyzer.scheduler;

import com.beltalio.spear.dao.repository.api.SchedulerRepository;
import com.beltalio.spear.domain.entity.Scheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Analyzes state of specified schedulers
 * Performed checking if actual time or day/date fits to assigned with scheduler hours range
 * or week/month days
 */
@Service
public class SchedulersAnalyzer {
    private final SchedulersAnalyzeHelper schedulersAnalyzeHelper;
    private final SchedulerRepository schedulerRepository;

    @Autowired
    public SchedulersAnalyzer(SchedulerRepository schedulerRepository, SchedulersAnalyzeHelper schedulersAnalyzeHelper) {
        this.schedulerRepository = schedulerRepository;
        this.schedulersAnalyzeHelper = schedulersAnalyzeHelper;
    }

    /**
     * Create map with scheduler objects and theirs states
     * @return map of analyzed schedulers
     */
    public Map<Scheduler, Boolean> getAnalyzedSchedulers() {
        Map<Scheduler, Boolean> analyzedSchedulers = new HashMap<>();
        List<Scheduler> schedulersList = schedulerRepository.findAll();
        for (Scheduler scheduler : schedulersList) {
            Boolean result = analyzeScheduler(scheduler);
            analyzedSchedulers.put(scheduler, result);
        }
        return analyzedSchedulers;
    }

    private boolean analyzeScheduler(Scheduler scheduler) {
        // The hour strings are parsed before the type is looked at, so a from or to hour that
        // LocalTime.parse cannot read throws here for any scheduler type.
        boolean isCurrentHourBetweenSchedulerHours = schedulersAnalyzeHelper.isCurrentHourBetweenSchedulerHours(scheduler);

        switch (scheduler.getType()) {
            case DAY_OF_WEEK:
                boolean schedulerHasCurrentDayOfWeek = schedulersAnalyzeHelper.hasSchedulerCurrentDayOfWeek(scheduler);
                // Example: a Monday-only scheduler set to 08:00–17:00 and checked Monday at 12:00
                // gives true && true = true; at exactly 17:00 it is still true because both ends
                // of the hour range are inclusive.
                return schedulerHasCurrentDayOfWeek && isCurrentHourBetweenSchedulerHours;
            case DAY_OF_MONTH:
                boolean currentDayOfMonthEqualsSchedulerDayOfMonth = schedulersAnalyzeHelper.isCurrentDayOfMonthEqualsSchedulerDayOfMonth(scheduler);
                return currentDayOfMonthEqualsSchedulerDayOfMonth && isCurrentHourBetweenSchedulerHours;
        }

        // Any scheduler type other than the two handled cases is reported as inactive.
        return false;
    }

}
