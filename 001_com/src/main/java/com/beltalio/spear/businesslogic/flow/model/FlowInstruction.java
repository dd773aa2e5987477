package com.beltalio.spear.businesslogic.flow.model;

import com.beltalio.spear.businesslogic.flow.model.enums.FlowInstructionType;

/**
 * Application model of one flow instruction. Subclasses are immutable values: equals and hashCode
 * compare the type and the content, because Flow equality includes its instructions.
 */
public abstract class FlowInstruction {

    public abstract FlowInstructionType getType();
}
