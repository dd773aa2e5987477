/*
 * Typed JPA metamodel for DhcpServerEntity, letting Criteria queries filter or sort by its
 * attributes, including a join through the switchEntity association, without string attribute
 * names.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DhcpServerEntity.class)
public abstract class DhcpServerEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<DhcpServerEntity, Long> port;
    public static volatile SingularAttribute<DhcpServerEntity, String> ip;
    public static volatile SingularAttribute<DhcpServerEntity, SwitchEntity> switchEntity;
    public static volatile SingularAttribute<DhcpServerEntity, Integer> priority;
}
