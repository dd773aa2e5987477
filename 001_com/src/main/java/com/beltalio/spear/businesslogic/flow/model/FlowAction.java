package com.beltalio.spear.businesslogic.flow.model;

import com.beltalio.spear.businesslogic.flow.model.enums.FlowActionType;

/**
 * Application model of one action of an apply-actions instruction. Subclasses are immutable
 * values: equals and hashCode compare the type and the content.
 */
public abstract class FlowAction {

    public abstract FlowActionType getType();
}
