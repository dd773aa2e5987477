/*
 * JPA static metamodel for SwitchName, filled by the provider, giving its dpid and name as String
 * attributes for Criteria queries.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SwitchName.class)
public abstract class SwitchName_ extends BaseEntity_ {

    public static volatile SingularAttribute<SwitchName, String> dpid;
    public static volatile SingularAttribute<SwitchName, String> name;

}
