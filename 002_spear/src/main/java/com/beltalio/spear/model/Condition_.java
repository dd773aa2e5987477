package com.beltalio.spear.model;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link Condition}.
 */
@StaticMetamodel(Condition.class)
public abstract class Condition_ extends com.beltalio.spear.model.Element_ {

    /**
     * Expression.
     */
    public static volatile SingularAttribute<Condition, String> expression;

    /**
     * Priority.
     */
    public static volatile SingularAttribute<Condition, Long> priority;

    /**
     * Actions.
     */
    public static volatile CollectionAttribute<Condition, Action> actions;

}
