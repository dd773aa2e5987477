/*
 * JPA static metamodel for PortName. It exposes typed handles for portNumber, name and dpid in
 * Criteria queries; the persistence provider assigns them.
 */
package com.beltalio.spear.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PortName.class)
public abstract class PortName_ extends BaseEntity_ {

    public static volatile SingularAttribute<PortName, Long> portNumber;
    public static volatile SingularAttribute<PortName, String> name;
    public static volatile SingularAttribute<PortName, String> dpid;
}
