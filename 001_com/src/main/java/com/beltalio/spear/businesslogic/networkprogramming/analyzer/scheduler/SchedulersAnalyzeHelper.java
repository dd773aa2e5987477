package com.beltalio.spear.businesslogic.networkprogramming.analyzer.scheduler;

import com.beltalio.spear.domain.entity.Scheduler;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SchedulersAnalyzeHelper {
    /**
     * Every check reads the date and time from this clock, so its zone decides which day and hour
     * count as current.
     */
    private final Clock clock;

    @Autowired
    public SchedulersAnalyzeHelper(Clock clock) {
        this.clock = clock;
    }

    /**
     * Check if current hour is between scheduler hours range
     *
     * @param scheduler scheduler types
     * @return true - is current hour is in scheduler hour range
     */
    public boolean isCurrentHourBetweenSchedulerHours(Scheduler scheduler) {
        // Hours are parsed as ISO local times such as "08:00"; any other format makes parse throw.
        LocalTime fromTime = LocalTime.parse(scheduler.getFromHour());
        LocalTime toTime = LocalTime.parse(scheduler.getToHour());
        LocalTime currentTime = LocalTime.now(clock);
        // Both ends are inclusive, so a range of 08:00 to 17:00 matches at exactly 17:00. A range
        // whose start is after its end matches no time.
        return !fromTime.isAfter(currentTime) && !toTime.isBefore(currentTime);
    }

    /**
     * Check if current day of week is set in scheduler
     *
     * @param scheduler scheduler type
     * @return true - if scheduler has current day of week
     */
    public boolean hasSchedulerCurrentDayOfWeek(Scheduler scheduler) {
        DayOfWeek currentDayOfWeek = LocalDate.now(clock).getDayOfWeek();
        switch (currentDayOfWeek) {
            case SUNDAY:
                return scheduler.getSunday();
            case MONDAY:
                return scheduler.getMonday();
            case TUESDAY:
                return scheduler.getTuesday();
            case WEDNESDAY:
                return scheduler.getWednesday();
            case THURSDAY:
                return scheduler.getThursday();
            case FRIDAY:
                return scheduler.getFriday();
            case SATURDAY:
                return scheduler.getSaturday();
            default:
                return true;
        }
    }

    /**
     * This is plain equality, so a scheduler day of 31 never matches in a shorter month.
     */
    public boolean isCurrentDayOfMonthEqualsSchedulerDayOfMonth(Scheduler scheduler) {
        int currentDayOfMonth = LocalDate.now(clock).getDayOfMonth();
        int schedulerDayOfMonth = scheduler.getDayOfMonth();
        return currentDayOfMonth == schedulerDayOfMonth;
    }
}
