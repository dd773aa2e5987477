package com.beltalio.spear.businesslogic.dnsmanager.listener;

import com.hp.of.ctl.pkt.MessageContext;

/**
 * The Class DnsEventMessageContext.
 */
@SuppressWarnings("checkstyle:VisibilityModifier")
public class DnsEventMessageContext {
    /**
     * The wrapper lets the packet context travel as a Spring event, and its type selects the async
     * listener.
     */
    public MessageContext messageContext;

    /**
     * Instantiates a new dns event message context.
     * @param messageContext the message context

     */
    public DnsEventMessageContext(MessageContext messageContext) {
        this.messageContext = messageContext;
    }
}
