/*
 * Static JPA metamodel of PathEntity with typed attributes for name and description and a
 * CollectionAttribute for links, which Criteria queries join to reach each LinkEntity of a path.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PathEntity.class)
public abstract class PathEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<PathEntity, String> name;
    public static volatile SingularAttribute<PathEntity, String> description;
    public static volatile CollectionAttribute<PathEntity, LinkEntity> links;
}
