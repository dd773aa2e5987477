/*
 * Transport protocol choices: TCP, UDP or ANY.
 */
package com.beltalio.spear.domain.entity.enums;

public enum TransportProtocol {
    TCP,
    UDP,
    ANY
}
