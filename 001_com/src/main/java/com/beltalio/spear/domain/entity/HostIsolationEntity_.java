package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Criteria handles for the two network ends of an isolation pair.
 */
@StaticMetamodel(HostIsolationEntity.class)
public abstract class HostIsolationEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<HostIsolationEntity, NetworkEntity> firstNetwork;
    public static volatile SingularAttribute<HostIsolationEntity, NetworkEntity> secondNetwork;
}
