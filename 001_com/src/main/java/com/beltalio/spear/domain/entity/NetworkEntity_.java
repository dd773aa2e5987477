/*
 * Static JPA metamodel of NetworkEntity, set up by the persistence provider, giving Criteria
 * queries typed paths to its text attributes, the indicatedTree association and the
 * useIndicatedTree flag.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NetworkEntity.class)
public abstract class NetworkEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<NetworkEntity, Boolean> useIndicatedTree;
    public static volatile SingularAttribute<NetworkEntity, String> name;
    public static volatile SingularAttribute<NetworkEntity, String> description;
    public static volatile SingularAttribute<NetworkEntity, TreeEntity> indicatedTree;
}
