/*
 * Static JPA metamodel of PortEntity. getName and getHostLimit return Optional, but these
 * attributes are typed as the plain String and Integer fields, which Criteria queries compare
 * directly, including with null checks.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PortEntity.class)
public abstract class PortEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<PortEntity, String> name;
    public static volatile SingularAttribute<PortEntity, SwitchEntity> switchEntity;
    public static volatile SingularAttribute<PortEntity, Integer> hostLimit;
    public static volatile SingularAttribute<PortEntity, Long> portNumber;
}
