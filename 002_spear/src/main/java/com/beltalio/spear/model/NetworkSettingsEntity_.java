/*
 * JPA static metamodel for NetworkSettingsEntity. It gives typed handles for mainTree and active
 * in Criteria queries, and the persistence provider assigns them.
 */
package com.beltalio.spear.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NetworkSettingsEntity.class)
public abstract class NetworkSettingsEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<NetworkSettingsEntity, TreeEntity> mainTree;
    public static volatile SingularAttribute<NetworkSettingsEntity, Boolean> active;
}
