/*
 * Static metamodel for BaseEntityWithoutId, exposing its Long version attribute to Criteria
 * queries once the JPA provider fills it.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaseEntityWithoutId.class)
public abstract class BaseEntityWithoutId_
{
     public static volatile SingularAttribute<BaseEntityWithoutId, Long> version;
}
