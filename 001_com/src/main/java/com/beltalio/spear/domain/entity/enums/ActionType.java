/*
 * Kinds of action: adding a flow or creating a log entry.
 */
package com.beltalio.spear.domain.entity.enums;

public enum ActionType {
    ADD_FLOW,
    CREATE_LOG
}
