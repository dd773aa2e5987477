/*
 * JPA static metamodel for StateChange, filled by the persistence provider and used to name its
 * element, state and time in Criteria queries.
 */
package com.beltalio.spear.domain.entity;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(StateChange.class)
public abstract class StateChange_ extends BaseEntity_ {

    public static volatile SingularAttribute<StateChange, Boolean> state;
    public static volatile SingularAttribute<StateChange, Date> time;
    public static volatile SingularAttribute<StateChange, Element> element;

}
