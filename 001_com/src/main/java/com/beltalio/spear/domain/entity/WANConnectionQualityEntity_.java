/*
 * Static JPA metamodel for WANConnectionQualityEntity, filled by the persistence provider at
 * startup so Criteria queries can reference routerEntity, time and quality with checked types.
 */
package com.beltalio.spear.domain.entity;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(WANConnectionQualityEntity.class)
public abstract class WANConnectionQualityEntity_ extends BaseEntity_ {
	
	public static volatile SingularAttribute<WANConnectionQualityEntity, RouterEntity> routerEntity;
	public static volatile SingularAttribute<WANConnectionQualityEntity, Date> time;
	public static volatile SingularAttribute<WANConnectionQualityEntity, Integer> quality;

}
