/*
 * Static JPA metamodel of PortName, giving Criteria queries typed paths to its dpid, name and
 * portNumber, for example to look up a name by dpid and port number.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PortName.class)
public abstract class PortName_ extends BaseEntity_ {
    public static volatile SingularAttribute<PortName, String> dpid;
    public static volatile SingularAttribute<PortName, String> name;
    public static volatile SingularAttribute<PortName, Long> portNumber;
}
