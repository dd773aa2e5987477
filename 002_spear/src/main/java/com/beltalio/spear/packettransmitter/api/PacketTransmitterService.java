package com.beltalio.spear.packettransmitter.api;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

public interface PacketTransmitterService {
    /**
     * Same ARP request as sendArp, sent out of every switch port instead of one.
     */
    void sendArpBroadcast(DataPathId dpid, int vlanId, IpAddress sourceIp, MacAddress sourceMac, IpAddress targetIp);

    void sendArp(DataPathId dpid, BigPortNumber port, int vlanId, IpAddress sourceIp, MacAddress sourceMac, IpAddress targetIp);
}
