/*
 * Declares the JPA static metamodel for Action, with one typed attribute per persistent field, for
 * type-checked criteria queries. The persistence provider fills these static fields when it
 * initializes; before that they are null. Attributes declared on Element are reached through
 * Element_.
 */
package com.beltalio.spear.model;

import com.hp.of.lib.msg.PortState;
import com.beltalio.spear.model.enums.ActionType;
import com.beltalio.spear.model.enums.TransportProtocol;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Action.class)
public abstract class Action_ extends Element_ {

	public static volatile SingularAttribute<Action, Boolean> enabled;
	public static volatile SingularAttribute<Action, Long> portNumber;
	public static volatile SingularAttribute<Action, Integer> sourcePortMatch;
	public static volatile SingularAttribute<Action, Integer> destinationPortMatch;
	public static volatile SingularAttribute<Action, String> subject;
	public static volatile SingularAttribute<Action, TransportProtocol> transportProtocol;
	public static volatile SingularAttribute<Action, Boolean> alwaysActive;
	public static volatile SingularAttribute<Action, ActionType> type;
	public static volatile SingularAttribute<Action, String> destinationIpMatchMask;
	public static volatile SingularAttribute<Action, SwitchEntity> switchEntity;
	public static volatile SingularAttribute<Action, String> recipient;
	/**
	 * A CollectionAttribute because conditions is a many-to-many collection rather than a single
	 * value.
	 */
	public static volatile CollectionAttribute<Action, Condition> conditions;
	public static volatile SingularAttribute<Action, Long> cookie;
	public static volatile SingularAttribute<Action, String> content;
	/**
	 * Typed as String because the flow action list is persisted as JSON text, not as an array.
	 */
	public static volatile SingularAttribute<Action, String> flowActions;
	public static volatile SingularAttribute<Action, String> destinationIpMatch;
	public static volatile SingularAttribute<Action, String> sourceIpMatchMask;
	public static volatile SingularAttribute<Action, Integer> tableId;
	public static volatile SingularAttribute<Action, Long> priority;
	public static volatile SingularAttribute<Action, Integer> vlan;
	public static volatile SingularAttribute<Action, String> destinationMacMatch;
	public static volatile SingularAttribute<Action, String> sourceMacMatch;
	public static volatile SingularAttribute<Action, PortState> portState;
	public static volatile SingularAttribute<Action, String> sourceIpMatch;

}
