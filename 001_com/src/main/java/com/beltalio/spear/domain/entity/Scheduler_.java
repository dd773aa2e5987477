/*
 * JPA static metamodel for Scheduler, with one Boolean attribute per weekday plus hour bounds, day
 * of month and type, for criteria queries; element attributes come from Element_.
 */
package com.beltalio.spear.domain.entity;

import com.beltalio.spear.domain.entity.enums.SchedulerType;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Scheduler.class)
public abstract class Scheduler_ extends Element_ {
   public static volatile SingularAttribute<Scheduler, Boolean> sunday;
   public static volatile SingularAttribute<Scheduler, Boolean> saturday;
   public static volatile SingularAttribute<Scheduler, Boolean> tuesday;
   /**
    * fromHour and toHour are typed String, so criteria comparisons on them are textual, not
    * numeric.
    */
   public static volatile SingularAttribute<Scheduler, String> fromHour;
   public static volatile SingularAttribute<Scheduler, Integer> dayOfMonth;
   public static volatile SingularAttribute<Scheduler, Boolean> wednesday;
   public static volatile SingularAttribute<Scheduler, Boolean> thursday;
   public static volatile SingularAttribute<Scheduler, Boolean> friday;
   public static volatile SingularAttribute<Scheduler, SchedulerType> type;
   public static volatile SingularAttribute<Scheduler, Boolean> monday;
   public static volatile SingularAttribute<Scheduler, String> toHour;
}
