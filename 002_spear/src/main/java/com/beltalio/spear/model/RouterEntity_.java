/*
 * JPA static metamodel for RouterEntity, extending DeviceEntity_. It gives typed handles for
 * mainLink, macAddress and ipAddress in Criteria queries.
 */
package com.beltalio.spear.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RouterEntity.class)
public abstract class RouterEntity_ extends DeviceEntity_ {

    public static volatile SingularAttribute<RouterEntity, LinkEntity> mainLink;
    public static volatile SingularAttribute<RouterEntity, String> macAddress;
    public static volatile SingularAttribute<RouterEntity, String> ipAddress;
}
