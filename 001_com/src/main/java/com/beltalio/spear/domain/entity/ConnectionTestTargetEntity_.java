/*
 * JPA static metamodel for ConnectionTestTargetEntity, exposing its routerEntity reference as a
 * typed attribute for Criteria queries.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ConnectionTestTargetEntity.class)
public abstract class ConnectionTestTargetEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<ConnectionTestTargetEntity, RouterEntity> routerEntity;
}
