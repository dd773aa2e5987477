package com.beltalio.spear.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link BaseEntity}.
 */
@StaticMetamodel(BaseEntity.class)
public abstract class BaseEntity_ extends com.beltalio.spear.model.BaseEntityWithoutId_ {

    /**
     * ID.
     */
    public static volatile SingularAttribute<BaseEntity, Long> id;

}
