/*
 * JPA static metamodel of LinkEntity whose static attributes the provider fills at startup for
 * Criteria queries. Both device ends are typed as DeviceEntity, so queries on subclass attributes
 * of either end need a downcast via treat. The primitive ports and counter appear boxed as Long
 * and Integer.
 */
package com.beltalio.spear.domain.entity;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(LinkEntity.class)
public abstract class LinkEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<LinkEntity, DeviceEntity> firstDeviceEntity;
    public static volatile SingularAttribute<LinkEntity, Long> secondPort;
    public static volatile SingularAttribute<LinkEntity, String> name;
    public static volatile SingularAttribute<LinkEntity, String> description;
    public static volatile SingularAttribute<LinkEntity, DeviceEntity> secondDeviceEntity;
    public static volatile SingularAttribute<LinkEntity, Long> firstPort;
    public static volatile SingularAttribute<LinkEntity, Date> createdOn;
    public static volatile SingularAttribute<LinkEntity, Integer> stateChangeCount;
}
