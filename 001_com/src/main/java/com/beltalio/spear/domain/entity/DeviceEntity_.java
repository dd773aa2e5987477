/*
 * Static JPA metamodel of DeviceEntity whose attributes the persistence provider fills in at
 * startup, so Criteria queries can name columns type-safely. It extends BaseEntityWithoutId_, so
 * the Long id attribute is declared here instead of being inherited.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DeviceEntity.class)
public abstract class DeviceEntity_ extends BaseEntityWithoutId_ {
    public static volatile SingularAttribute<DeviceEntity, String> name;
    public static volatile SingularAttribute<DeviceEntity, Integer> x;
    public static volatile SingularAttribute<DeviceEntity, String> description;
    public static volatile SingularAttribute<DeviceEntity, Integer> y;
    public static volatile SingularAttribute<DeviceEntity, Long> id;
}
