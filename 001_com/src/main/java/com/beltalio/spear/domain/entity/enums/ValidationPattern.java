/*
 * Input formats to validate: email, IP address, address with mask, address with port, and MAC
 * address.
 */
package com.beltalio.spear.domain.entity.enums;

public enum ValidationPattern {
    EMAIL,
    IP_ADDRESS,
    IP_ADDRESS_MASK,
    ADDRESS_WITH_PORT,
    MAC_ADDRESS
}
