/*
 * JPA static metamodel for SwitchEntity; the provider fills these attribute handles so typesafe
 * Criteria queries can refer to model and dpid.
 */
package com.beltalio.spear.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SwitchEntity.class)
public abstract class SwitchEntity_ extends DeviceEntity_ {
	public static volatile SingularAttribute<SwitchEntity, String> model;
	public static volatile SingularAttribute<SwitchEntity, String> dpid;
}
