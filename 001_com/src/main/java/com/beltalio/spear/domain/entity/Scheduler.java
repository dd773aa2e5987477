package com.beltalio.spear.domain.entity;

import com.beltalio.spear.domain.entity.enums.SchedulerType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

/**
 * Persisted in schedulers. type decides which extra fields matter: the seven weekday flags for
 * DAY_OF_WEEK, dayOfMonth for DAY_OF_MONTH, and the hour interval for all types.
 */
@Entity
@Table(name = "schedulers")
public class Scheduler extends Element {

    private static final long serialVersionUID = 1L;

    /**
     * Stored by constant name, so renaming a SchedulerType constant breaks existing rows. This
     * column is never null in the table.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private SchedulerType type;
    // if DAY_OF_WEEK scheduler is used
    private Boolean monday;
    private Boolean tuesday;
    private Boolean wednesday;
    private Boolean thursday;
    private Boolean friday;
    private Boolean saturday;
    private Boolean sunday;
    // if DAY_OF_MONTH is used
    private Integer dayOfMonth;
    // hour interval
    private String fromHour;
    private String toHour;

    // constructors
    public Scheduler() {}

    /**
     * Assigns the inherited id, name and description directly. The type-specific fields stay null.
     */
    public Scheduler(Long id, String name, String description, SchedulerType type) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public Scheduler(String name, String description, SchedulerType type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public SchedulerType getType() {
        return type;
    }

    public void setType(SchedulerType type) {
        this.type = type;
    }

    public Boolean getMonday() {
        return monday;
    }

    public void setMonday(Boolean monday) {
        this.monday = monday;
    }

    public Boolean getTuesday() {
        return tuesday;
    }

    public void setTuesday(Boolean tuesday) {
        this.tuesday = tuesday;
    }

    public Boolean getWednesday() {
        return wednesday;
    }

    public void setWednesday(Boolean wednesday) {
        this.wednesday = wednesday;
    }

    public Boolean getThursday() {
        return thursday;
    }

    public void setThursday(Boolean thursday) {
        this.thursday = thursday;
    }

    public Boolean getFriday() {
        return friday;
    }

    public void setFriday(Boolean friday) {
        this.friday = friday;
    }

    public Boolean getSaturday() {
        return saturday;
    }

    public void setSaturday(Boolean saturday) {
        this.saturday = saturday;
    }

    public Boolean getSunday() {
        return sunday;
    }

    public void setSunday(Boolean sunday) {
        this.sunday = sunday;
    }

    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public String getFromHour() {
        return fromHour;
    }

    public void setFromHour(String fromHour) {
        this.fromHour = fromHour;
    }

    public String getToHour() {
        return toHour;
    }

    public void setToHour(String toHour) {
        this.toHour = toHour;
    }
}
