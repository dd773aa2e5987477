package com.beltalio.spear.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link DeviceEntity}.
 */
@StaticMetamodel(DeviceEntity.class)
public abstract class DeviceEntity_ extends com.beltalio.spear.model.BaseEntityWithoutId_ {

    /**
     * ID.
     */
    public static volatile SingularAttribute<DeviceEntity, Long> id;

    /**
     * Description.
     */
    public static volatile SingularAttribute<DeviceEntity, String> description;

    /**
     * Name.
     */
    public static volatile SingularAttribute<DeviceEntity, String> name;

    /**
     * Y.
     */
    public static volatile SingularAttribute<DeviceEntity, Integer> y;

    /**
     * X.
     */
    public static volatile SingularAttribute<DeviceEntity, Integer> x;

}
