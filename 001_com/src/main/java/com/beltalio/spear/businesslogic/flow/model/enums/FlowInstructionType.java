/*
 * Enumerates the flow instruction kinds APPLY_ACTIONS and GOTO_TABLE.
 */
package com.beltalio.spear.businesslogic.flow.model.enums;

public enum FlowInstructionType {
    APPLY_ACTIONS, GOTO_TABLE
}
