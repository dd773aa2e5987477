/*
 * Errors not tied to one form field, such as objects in use, missing ports, tree and licence
 * problems, printed with a "GENERAL_ERROR." prefix.
 */
package com.beltalio.spear.model.enums;

public enum GeneralError {
    CANNOT_REMOVE_OBJECT_IN_USE,
    MISSING_SWITCH,
    MISSING_PORT,
    INVALID_KEY,
    LICENCE_EXPIRED,
    VLAN_COPY_REQUIRED,
    INVALID_PATH,
    INVALID_TREE,
    MISSING_MAIN_ROOT,
    MAIN_ROOT_OUTSIDE_THE_TREE,
    BACKUP_ROOT_OUTSIDE_THE_TREE,
    MAIN_TREE_IS_INACTIVE,
    MISSING_LINKS,
    MAIN_TREE_IS_NOT_SET,
    MISSING_FLOW_ACTIONS,
    OBJECT_IN_USE_OR_ACTIVE,
    CANNOT_REMOVE_ROUTER_LINK,
    CANNOT_REMOVE_MAIN_TREE;

    @Override
    public String toString() {
        // For example, MISSING_PORT prints as "GENERAL_ERROR.MISSING_PORT", while name() stays
        // unprefixed.
        return "GENERAL_ERROR." + super.toString();
    }
}
