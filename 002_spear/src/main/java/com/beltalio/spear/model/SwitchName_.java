/*
 * JPA static metamodel for SwitchName, exposing its name and dpid attributes to typesafe Criteria
 * queries once the provider initialises them.
 */
package com.beltalio.spear.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SwitchName.class)
public abstract class SwitchName_ extends BaseEntity_ {
	public static volatile SingularAttribute<SwitchName, String> name;
	public static volatile SingularAttribute<SwitchName, String> dpid;
}
