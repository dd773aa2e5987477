package com.beltalio.spear.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link LinkEntity}.
 */
@StaticMetamodel(LinkEntity.class)
public abstract class LinkEntity_ extends com.beltalio.spear.model.BaseEntity_ {

    /**
     * Second port.
     */
    public static volatile SingularAttribute<LinkEntity, Long> secondPort;

    /**
     * First port.
     */
    public static volatile SingularAttribute<LinkEntity, Long> firstPort;

    /**
     * Description.
     */
    public static volatile SingularAttribute<LinkEntity, String> description;

    /**
     * Name.
     */
    public static volatile SingularAttribute<LinkEntity, String> name;

    /**
     * Second device.
     */
    public static volatile SingularAttribute<LinkEntity, DeviceEntity> secondDeviceEntity;

    /**
     * First device.
     */
    public static volatile SingularAttribute<LinkEntity, DeviceEntity> firstDeviceEntity;

}
