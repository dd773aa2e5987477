/*
 * Contract through which captured reply packets are fed in, and through which a router, keyed by
 * its MAC address, gets a WAN quality score and latency figures for each destination IP.
 */
package com.beltalio.spear.businesslogic.connectiontester.api;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Packet;

import java.util.Map;

public interface ConnectionTesterService {

    void registerReply(Packet packet);

    int getRouterWANConnectionQuality(MacAddress routerMacAddress);

    Map<IpAddress,Map<String, Long>> getRouterWANConnectionLatencies(MacAddress routerMacAddress);

}
