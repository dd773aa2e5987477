/*
 * JPA static metamodel for PathEntity in this package. It gives typed handles for name,
 * description and the links collection, which Criteria queries use instead of string attribute
 * names; the provider assigns them.
 */
package com.beltalio.spear.model;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PathEntity.class)
public abstract class PathEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<PathEntity, String> description;
    public static volatile SingularAttribute<PathEntity, String> name;
    public static volatile CollectionAttribute<PathEntity, LinkEntity> links;
}
