/*
 * Static JPA metamodel for WanbalancerEntity, exposing its configuration, name and description
 * String attributes and its Boolean enabled flag for type-checked Criteria queries.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(WanbalancerEntity.class)
public abstract class WanbalancerEntity_ extends BaseEntity_ {
	
	public static volatile SingularAttribute<WanbalancerEntity, String> configuration;
	public static volatile SingularAttribute<WanbalancerEntity, String> name;
	public static volatile SingularAttribute<WanbalancerEntity, String> description;
	public static volatile SingularAttribute<WanbalancerEntity, Boolean> enabled;

}
