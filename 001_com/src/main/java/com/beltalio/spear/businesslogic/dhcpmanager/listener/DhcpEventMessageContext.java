/*
 * Wraps a controller message context as a Spring application event, so the packet callback can
 * hand it to the async DHCP handler.
 */
package com.beltalio.spear.businesslogic.dhcpmanager.listener;

import com.hp.of.ctl.pkt.MessageContext;

public class DhcpEventMessageContext {
    public MessageContext messageContext;

    public DhcpEventMessageContext(MessageContext messageContext) {
        this.messageContext = messageContext;
    }
}
