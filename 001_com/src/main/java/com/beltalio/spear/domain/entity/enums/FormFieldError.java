/*
 * Error codes attached to individual form fields and printed as message keys.
 */
package com.beltalio.spear.domain.entity.enums;

public enum FormFieldError {
    INVALID_FORMAT,
    ALREADY_EXIST,
    OUT_OF_RANGE,
    TOO_BIG,
    TOO_SMALL,
    INVALID_VALUE,
    MISSING_VALUE,
    TOO_LATE,
    MUST_BEGIN_WITH_LETTER,
    NAME_USED_IN_CONDITION,
    INVALID_KEY,
    EXPIRED_KEY,
    VLAN_COPY_REQUIRED,
    PORT_USED_IN_OTHER_OBJECT,
    REPEATED,
    INACTIVE,
    IS_A_KEYWORD,
    SELECT_BANNED_OR_IMPORTANT,
    INVALID_NETWORK_ADDRESS;

    /**
     * Prefixes the constant name, so TOO_BIG prints as FORM_ERROR.TOO_BIG, while name() and
     * valueOf still use the bare name.
     */
    @Override
    public String toString() {
        return "FORM_ERROR." + super.toString();
    }
}
