/*
 * Two action kinds: sending a mail or adding a flow.
 */
package com.beltalio.spear.model.enums;

public enum ActionType {
    SEND_MAIL,
    ADD_FLOW
}
