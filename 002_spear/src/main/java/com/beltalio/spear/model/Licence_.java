/*
 * JPA static metamodel for Licence; only the persisted key appears, since every other field is
 * transient.
 */
package com.beltalio.spear.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link Licence}.
 */
@StaticMetamodel(Licence.class)
public abstract class Licence_ extends BaseEntity_ {

    public static volatile SingularAttribute<Licence, String> key;

}
