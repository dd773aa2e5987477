/*
 * JPA static metamodel for Trigger, declaring its six own attributes for typesafe Criteria
 * queries, while inherited attributes come through Element_. The provider assigns these static
 * fields when the persistence unit starts, so they stay null until then.
 */
package com.beltalio.spear.model;

import com.beltalio.spear.model.enums.SwitchPortTriggerType;
import com.beltalio.spear.model.enums.TriggerType;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Trigger.class)
public abstract class Trigger_ extends Element_ {
	public static volatile SingularAttribute<Trigger, Long> portNumber;
	public static volatile SingularAttribute<Trigger, SwitchPortTriggerType> switchPortTriggerType;
	public static volatile SingularAttribute<Trigger, BigDecimal> switchPortTriggerDeactivationValue;
	public static volatile SingularAttribute<Trigger, BigDecimal> switchPortTriggerActivationValue;
	public static volatile SingularAttribute<Trigger, TriggerType> type;
	public static volatile SingularAttribute<Trigger, SwitchEntity> switchEntity;
}
