/*
 * Persists a scheduling rule of one SchedulerType, either a day of the month or a set of weekday
 * flags, plus a from/to hour window kept as text. fromJson reads name, description and type, then
 * only the fields for that type, and fills missing hours with 00:00 and 23:59. toJson writes the
 * same keys back, so the two methods round-trip. hasCurrentDay checks today's weekday flag against
 * the system Calendar.
 */
package com.beltalio.spear.domain.entity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.domain.entity.enums.SchedulerType;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

@Entity
@Table(name = "schedulers")
public class Scheduler extends Element {

    private static final long serialVersionUID = 1L;

    /**
     * Stored by constant name and required. toJson and fromJson both switch on it, so a null type
     * makes either method throw.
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
    /**
     * Both hour bounds are kept as text. fromJson's defaults use the hours:minutes form, but no
     * format is checked here.
     */
    private String toHour;

    // constructors
    public Scheduler() {}

    /**
     * Assigns the inherited id, name and description fields directly. The weekday flags, day of
     * month and hour window stay null.
     */
    public Scheduler(Long id, String name, String description, SchedulerType type) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    /**
     * Leaves id unset, for a record that has not yet been persisted.
     */
    public Scheduler(String name, String description, SchedulerType type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    /**
     * The type string must match a SchedulerType constant name exactly, or valueOf throws
     * IllegalArgumentException. Fields of the other type are left untouched, so a scheduler
     * switched from DAY_OF_WEEK to DAY_OF_MONTH keeps its old weekday flags.
     */
    public void fromJson(JsonNode json) {
        ObjectNode modified = (ObjectNode) json;
        String name = NodeParser.getString(modified, "name");
        String description = NodeParser.getString(modified, "description");
        SchedulerType type = SchedulerType.valueOf(NodeParser.getString(modified, "type"));
        setName(name);
        setDescription(description);
        setType(type);
        // for each type
        switch (type) {
            case DAY_OF_MONTH:
                setDayOfMonth(NodeParser.getInteger(modified, "monthday"));
                break;
            case DAY_OF_WEEK:
                // The keys weekday1 to weekday7 map Monday to Sunday, the same as in toJson. This
                // numbering is separate from Calendar's, where Sunday is 1.
                setMonday(NodeParser.getBoolean(modified, "weekday1"));
                setTuesday(NodeParser.getBoolean(modified, "weekday2"));
                setWednesday(NodeParser.getBoolean(modified, "weekday3"));
                setThursday(NodeParser.getBoolean(modified, "weekday4"));
                setFriday(NodeParser.getBoolean(modified, "weekday5"));
                setSaturday(NodeParser.getBoolean(modified, "weekday6"));
                setSunday(NodeParser.getBoolean(modified, "weekday7"));
                break;
        }
        // general
        String fromHour = NodeParser.getString(modified, "from_hour");
        String toHour = NodeParser.getString(modified, "to_hour");
        // A null hour becomes the full-day bound. For example, from_hour 08:00 with to_hour null
        // stores 08:00 to 23:59.
        if(fromHour == null) {
            fromHour = "00:00";
        }
        if (toHour == null) {
            toHour = "23:59";
        }
        setFromHour(fromHour);
        setToHour(toHour);
    }

    public ObjectNode toJson() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode json = mapper.createObjectNode();
        NodeBuilder.put(json, "id", getId());
        NodeBuilder.put(json, "name", getName());
        NodeBuilder.put(json, "description", getDescription());
        // The type is written with toString and read back with valueOf, so the round trip holds
        // only while SchedulerType's toString equals the constant name.
        NodeBuilder.put(json, "type", getType().toString());
        // scheduler type data
        switch (type) {
            case DAY_OF_MONTH:
                NodeBuilder.put(json, "monthday", getDayOfMonth());
                break;
            case DAY_OF_WEEK:
                NodeBuilder.put(json, "weekday1", getMonday());
                NodeBuilder.put(json, "weekday2", getTuesday());
                NodeBuilder.put(json, "weekday3", getWednesday());
                NodeBuilder.put(json, "weekday4", getThursday());
                NodeBuilder.put(json, "weekday5", getFriday());
                NodeBuilder.put(json, "weekday6", getSaturday());
                NodeBuilder.put(json, "weekday7", getSunday());
                break;
        }
        // general
        NodeBuilder.put(json, "from_hour", getFromHour());
        NodeBuilder.put(json, "to_hour", getToHour());
        return json;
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

    /**
     * Calendar.getInstance takes the weekday from the JVM's default time zone at call time. Only
     * the weekday flags are read; type, dayOfMonth and the hour window are ignored. For example,
     * on a Wednesday with wednesday null the method returns false.
     */
    public Boolean hasCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        switch (day) {
            case Calendar.MONDAY:
                return getMonday() == null ? false : getMonday();
            case Calendar.TUESDAY:
                return getTuesday() == null ? false : getTuesday();
            case Calendar.WEDNESDAY:
                return getWednesday() == null ? false : getWednesday();
            case Calendar.THURSDAY:
                return getThursday() == null ? false : getThursday();
            case Calendar.FRIDAY:
                return getFriday() == null ? false : getFriday();
            case Calendar.SATURDAY:
                return getSaturday() == null ? false : getSaturday();
            case Calendar.SUNDAY:
                return getSunday() == null ? false : getSunday();
        }
        // Needed because the switch has no default. Calendar's DAY_OF_WEEK always yields one of
        // the seven constants above.
        return true;
    }
}
