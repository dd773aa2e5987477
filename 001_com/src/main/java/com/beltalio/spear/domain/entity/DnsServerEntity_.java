/*
 * Static JPA metamodel of DnsServerEntity, giving Criteria queries typed handles to its ip and
 * priority columns.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DnsServerEntity.class)
public abstract class DnsServerEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<DnsServerEntity, String> ip;
    public static volatile SingularAttribute<DnsServerEntity, Integer> priority;
}
