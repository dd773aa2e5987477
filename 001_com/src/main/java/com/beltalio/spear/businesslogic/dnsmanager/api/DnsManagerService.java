package com.beltalio.spear.businesslogic.dnsmanager.api;

/**
 * The Interface DnsManagerService.
 */
public interface DnsManagerService {



    /**
     * Refresh dns flows.
     */
    void refreshDnsFlows();

}
