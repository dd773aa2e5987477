package com.beltalio.spear.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link BaseEntityWithoutId}.
 */
@StaticMetamodel(BaseEntityWithoutId.class)
public abstract class BaseEntityWithoutId_ {

    /**
     * Version.
     */
    public static volatile SingularAttribute<BaseEntityWithoutId, Long> version;

}
