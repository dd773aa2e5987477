/*
 * JPA static metamodel for StateChange. It gives typed handles for elementId, elementType, state
 * and time, for example to select one element's changes in time order.
 */
package com.beltalio.spear.model;

import com.beltalio.spear.model.enums.ElementType;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(StateChange.class)
public abstract class StateChange_ extends BaseEntity_ {
    public static volatile SingularAttribute<StateChange, Long> elementId;
    public static volatile SingularAttribute<StateChange, Date> time;
    public static volatile SingularAttribute<StateChange, Boolean> state;
    public static volatile SingularAttribute<StateChange, ElementType> elementType;
}
