/*
 * JPA static metamodel for PortEntity. It gives typed handles for portNumber, name and
 * switchEntity, which Criteria queries use; the provider assigns them.
 */
package com.beltalio.spear.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PortEntity.class)
public abstract class PortEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<PortEntity, Long> portNumber;
    public static volatile SingularAttribute<PortEntity, String> name;
    public static volatile SingularAttribute<PortEntity, SwitchEntity> switchEntity;
}
