/*
 * Static JPA metamodel for Trigger. The persistence provider fills each attribute when the
 * persistence unit starts, and Criteria queries use them to name Trigger's columns with checked
 * types instead of strings. It extends Element_ just as Trigger extends Element.
 */
package com.beltalio.spear.domain.entity;

import com.beltalio.spear.domain.entity.enums.NosdnedgeTriggerType;
import com.beltalio.spear.domain.entity.enums.RouterTriggerType;
import com.beltalio.spear.domain.entity.enums.SwitchPortTriggerType;
import com.beltalio.spear.domain.entity.enums.TriggerType;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Trigger.class)
public abstract class Trigger_ extends Element_ {
	
	/**
	 * These fields are null until the provider initializes them, and they must match Trigger's
	 * field names, so renaming a Trigger field needs the same change here.
	 */
	public static volatile SingularAttribute<Trigger, BigDecimal> switchPortTriggerDeactivationValue;
	public static volatile SingularAttribute<Trigger, NosdnedgeEntity> nosdnedgeEntity;
	public static volatile SingularAttribute<Trigger, RouterTriggerType> routerTriggerType;
	public static volatile SingularAttribute<Trigger, Boolean> defaultState;
	public static volatile SingularAttribute<Trigger, BigDecimal> switchPortTriggerActivationValue;
	public static volatile SingularAttribute<Trigger, NosdnedgeTriggerType> nosdnedgeTriggerType;
	public static volatile SingularAttribute<Trigger, SwitchEntity> switchEntity;
	public static volatile SingularAttribute<Trigger, TriggerType> type;
	/**
	 * The int limits on Trigger appear as Integer because metamodel attribute types are boxed.
	 */
	public static volatile SingularAttribute<Trigger, Integer> activationLimit;
	public static volatile SingularAttribute<Trigger, Long> portNumber;
	public static volatile SingularAttribute<Trigger, RouterEntity> routerEntity;
	public static volatile SingularAttribute<Trigger, Integer> deactivationLimit;
	public static volatile SingularAttribute<Trigger, SwitchPortTriggerType> switchPortTriggerType;

}
