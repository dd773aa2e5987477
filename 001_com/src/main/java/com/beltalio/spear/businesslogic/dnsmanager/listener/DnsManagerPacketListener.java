package com.beltalio.spear.businesslogic.dnsmanager.listener;

/**
 * The Interface DnsManagerPacketListener.
 */
public interface DnsManagerPacketListener {

    /**
     * Threaded event.
     *
     * @param context the dns event context
     */
    void threadedEvent(DnsEventMessageContext context);

}
