/*
 * Static JPA metamodel of NosdnedgeEntity, inheriting the DeviceEntity_ attributes and adding
 * mainLink as a singular path and links as a SetAttribute for collection joins.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NosdnedgeEntity.class)
public abstract class NosdnedgeEntity_ extends DeviceEntity_ {
    public static volatile SingularAttribute<NosdnedgeEntity, LinkEntity> mainLink;
    public static volatile SetAttribute<NosdnedgeEntity, LinkEntity> links;
}
