/*
 * Declares the async entry point that receives published DHCP message contexts.
 */
package com.beltalio.spear.businesslogic.dhcpmanager.listener;

public interface DhcpManagerPacketListener {
    void threadedEvent(DhcpEventMessageContext dhcpEventMessageContext);
}
