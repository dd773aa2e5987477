/*
 * Errors not tied to a single form field, such as objects in use, tree root problems, bad
 * credentials or duplicate MAC addresses.
 */
package com.beltalio.spear.domain.entity.enums;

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
    CANNOT_REMOVE_NOSDNEDGE_LINK,
    CANNOT_REMOVE_MAIN_TREE,
    HOST_IS_IMPORTANT,
    HOST_IS_BANNED,
    INVALID_CREDENTIALS,
    CONNECTION_ERROR,
    FILE_TOO_BIG,
    INVALID_FORMAT,
    DUPLICATED_MAC,
    MAC_ADDRESS_ALREADY_HAS_NAME;

    /**
     * Adds a GENERAL_ERROR. prefix, so HOST_IS_BANNED prints as GENERAL_ERROR.HOST_IS_BANNED,
     * which keeps INVALID_KEY distinct from the FormFieldError constant of the same name.
     */
    @Override
    public String toString() {
        return "GENERAL_ERROR." + super.toString();
    }
}
