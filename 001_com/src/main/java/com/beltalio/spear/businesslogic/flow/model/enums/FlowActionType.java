/*
 * Enumerates the flow action kinds OUTPUT and SET_MAC_DST.
 */
package com.beltalio.spear.businesslogic.flow.model.enums;

public enum FlowActionType {
    OUTPUT, SET_MAC_DST
}
