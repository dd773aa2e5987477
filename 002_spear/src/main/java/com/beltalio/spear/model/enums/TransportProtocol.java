/*
 * Transport protocol choice: TCP, UDP or either one.
 */
package com.beltalio.spear.model.enums;

public enum TransportProtocol {
    TCP,
    UDP,
    ANY
}
