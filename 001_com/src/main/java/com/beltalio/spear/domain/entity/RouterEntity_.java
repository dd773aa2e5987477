/*
 * JPA static metamodel for RouterEntity, giving typed attribute handles for criteria queries; it
 * extends DeviceEntity_, so inherited attributes come from there.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RouterEntity.class)
public abstract class RouterEntity_ extends DeviceEntity_ {
   /**
    * These static volatile fields stay null until the JPA provider fills them when the persistence
    * unit starts, so they must not be read before then.
    */
   public static volatile SingularAttribute<RouterEntity, Integer> connectionTestMaxLatency;
   public static volatile SingularAttribute<RouterEntity, Boolean> connectionTestActive;
   public static volatile SetAttribute<RouterEntity, ConnectionTestTargetEntity> connectionTestTargetEntities;
   public static volatile SetAttribute<RouterEntity, WANConnectionQualityEntity> wanConnectionQualityEntities;
   public static volatile SingularAttribute<RouterEntity, LinkEntity> mainLink;
   public static volatile SingularAttribute<RouterEntity, Boolean> totalBlocking;
   public static volatile SetAttribute<RouterEntity, LinkEntity> links;
   public static volatile SingularAttribute<RouterEntity, TreeEntity> indicatedTree;
   public static volatile SingularAttribute<RouterEntity, Boolean> useIndicatedTree;
}
