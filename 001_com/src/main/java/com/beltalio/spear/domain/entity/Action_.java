/*
 * JPA static metamodel for Action: the persistence provider assigns these static attribute fields
 * at startup, and Criteria queries use them as type-checked references to Action's persistent
 * properties. It extends Element_, so attributes declared there are inherited.
 */
package com.beltalio.spear.domain.entity;

import com.beltalio.spear.domain.entity.enums.ActionType;
import com.beltalio.spear.domain.entity.enums.TransportProtocol;

import java.util.Date;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Action.class)
public abstract class Action_ extends Element_
{
    /**
     * Field types mirror the entity: flowActions is a String because Action keeps its JSON as
     * text, and the boolean flags appear as Boolean.
     */
    public static volatile SingularAttribute<Action, String> syslogMessage;
    public static volatile SingularAttribute<Action, Long> cookie;
    public static volatile SingularAttribute<Action, String> flowActions;
    public static volatile SingularAttribute<Action, Integer> sourcePortMatch;
    public static volatile SingularAttribute<Action, Integer> destinationPortMatch;
    public static volatile SingularAttribute<Action, Boolean> syslogActive;
    public static volatile SingularAttribute<Action, Boolean> dblogActive;
    public static volatile SingularAttribute<Action, SwitchEntity> switchEntity;
    public static volatile SingularAttribute<Action, String> emailRecipient;
    /**
     * type and transportProtocol are typed by their enums; how each is stored depends on the
     * entity mapping, not on this class.
     */
    public static volatile SingularAttribute<Action, ActionType> type;
    public static volatile SingularAttribute<Action, Long> priority;
    public static volatile SingularAttribute<Action, String> emailSubject;
    public static volatile SingularAttribute<Action, Boolean> enabled;
    public static volatile SingularAttribute<Action, Boolean> disableWhenTopoChanged;
    public static volatile SingularAttribute<Action, Long> portNumber;
    public static volatile SingularAttribute<Action, Date> disabledByTopoChangeDate;
    public static volatile SingularAttribute<Action, Integer> vlan;
    public static volatile SingularAttribute<Action, String> dblogMessage;
    public static volatile SingularAttribute<Action, TransportProtocol> transportProtocol;
    public static volatile SingularAttribute<Action, String> emailContent;
    public static volatile SingularAttribute<Action, Integer> tableId;
    /**
     * CollectionAttribute matches the Collection type of Action.conditions; a List or Set field
     * would need ListAttribute or SetAttribute.
     */
    public static volatile CollectionAttribute<Action, Condition> conditions;
    public static volatile SingularAttribute<Action, Boolean> emailActive;
    public static volatile SingularAttribute<Action, Boolean> alwaysActive;
}
