/*
 * JPA static metamodel of NetworkSettingsEntity, whose static attributes the provider assigns at
 * startup. Criteria queries use them to filter by the two flags, join to mainTree or compare the
 * host limits, with the primitive fields appearing boxed as Boolean and Integer.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NetworkSettingsEntity.class)
public abstract class NetworkSettingsEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<NetworkSettingsEntity, Boolean> blockTraffic;
    public static volatile SingularAttribute<NetworkSettingsEntity, TreeEntity> mainTree;
    public static volatile SingularAttribute<NetworkSettingsEntity, Boolean> active;
    public static volatile SingularAttribute<NetworkSettingsEntity, Integer> hostLimitPerPort;
    public static volatile SingularAttribute<NetworkSettingsEntity, Integer> hostLimit;
}
