/*
 * JPA static metamodel for Scheduler in this package, extending Element_ for inherited attributes.
 * It exposes typed handles for the seven weekday flags, dayOfMonth, the fromHour and toHour
 * strings and the SchedulerType. Criteria queries can use them to filter schedulers, for example
 * by type or by a weekday flag, without string attribute names. The persistence provider assigns
 * the fields.
 */
package com.beltalio.spear.model;

import com.beltalio.spear.model.enums.SchedulerType;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Scheduler.class)
public abstract class Scheduler_ extends Element_ {
    public static volatile SingularAttribute<Scheduler, Boolean> wednesday;
    public static volatile SingularAttribute<Scheduler, Boolean> thursday;
    public static volatile SingularAttribute<Scheduler, Boolean> monday;
    public static volatile SingularAttribute<Scheduler, Integer> dayOfMonth;
    public static volatile SingularAttribute<Scheduler, Boolean> sunday;
    public static volatile SingularAttribute<Scheduler, String> fromHour;
    public static volatile SingularAttribute<Scheduler, String> toHour;
    public static volatile SingularAttribute<Scheduler, Boolean> saturday;
    public static volatile SingularAttribute<Scheduler, Boolean> friday;
    public static volatile SingularAttribute<Scheduler, Boolean> tuesday;
    public static volatile SingularAttribute<Scheduler, SchedulerType> type;
}
