/*
 * Named input formats to validate: email, IP address, IP with mask, MAC address.
 */
package com.beltalio.spear.model.enums;

public enum ValidationPattern {
    EMAIL,
    IP_ADDRESS,
    IP_ADDRESS_MASK,
    MAC_ADDRESS;
}
