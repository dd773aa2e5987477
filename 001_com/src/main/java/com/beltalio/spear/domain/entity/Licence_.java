package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Only key appears here because every other Licence field is transient.
 */
@StaticMetamodel(Licence.class)
public abstract class Licence_ extends BaseEntity_ {
    public static volatile SingularAttribute<Licence, String> key;
}
