/*
 * Static metamodel adding BaseEntity's Long id attribute; version is inherited from
 * BaseEntityWithoutId_.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaseEntity.class)
public abstract class BaseEntity_ extends BaseEntityWithoutId_
{
    public static volatile SingularAttribute<BaseEntity, Long> id;
}
