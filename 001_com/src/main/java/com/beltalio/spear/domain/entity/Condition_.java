/*
 * Static metamodel for Condition, filled by the JPA provider, exposing expression, priority and
 * the collection of linked Action entities; other attributes come from Element_.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Condition.class)
public abstract class Condition_ extends Element_
{
    public static volatile SingularAttribute<Condition, String> expression;
    public static volatile SingularAttribute<Condition, Long> priority;
    public static volatile CollectionAttribute<Condition, Action> actions;
}
