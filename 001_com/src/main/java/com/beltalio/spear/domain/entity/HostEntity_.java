/*
 * Static JPA metamodel of HostEntity; the persistence provider assigns each static attribute when
 * the persistence unit starts, and Criteria queries use them as type-safe paths. It exposes
 * Boolean flags, Date timestamps, coordinates and two associations alongside the inherited base
 * attributes, and each attribute name has to match the field name in HostEntity for the provider
 * to bind it.
 */
package com.beltalio.spear.domain.entity;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(HostEntity.class)
public abstract class HostEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<HostEntity, Boolean> showOnTopo;
    public static volatile SingularAttribute<HostEntity, Boolean> useIndicatedTree;
    /**
     * switchEntity and indicatedTree are singular associations, so queries reach them as to-one
     * joins rather than collection joins.
     */
    public static volatile SingularAttribute<HostEntity, SwitchEntity> switchEntity;
    public static volatile SingularAttribute<HostEntity, String> customName;
    public static volatile SingularAttribute<HostEntity, Boolean> whitelist;
    public static volatile SingularAttribute<HostEntity, TreeEntity> indicatedTree;
    public static volatile SingularAttribute<HostEntity, Boolean> important;
    public static volatile SingularAttribute<HostEntity, Date> lastSeen;
    public static volatile SingularAttribute<HostEntity, Long> port;
    public static volatile SingularAttribute<HostEntity, Boolean> allowStaticIp;
    public static volatile SingularAttribute<HostEntity, String> name;
    public static volatile SingularAttribute<HostEntity, Integer> x;
    public static volatile SingularAttribute<HostEntity, Integer> y;
    public static volatile SingularAttribute<HostEntity, Boolean> banned;
    public static volatile SingularAttribute<HostEntity, Date> dhcpTimeout;
}
