/*
 * Contract for building packets and emitting them from the controller. It covers ARP requests and
 * replies, pings, DNS packets and arbitrary packets, sent either out of a given switch port or
 * toward a destination MAC.
 */
package com.beltalio.spear.businesslogic.packettransmitter.api;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Packet;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;

public interface PacketTransmitterService {

    /**
     * The packet buffer's listener calls this with an undetermined source IP and a sender MAC
     * derived from the switch's dpid. The broadcast asks the network for the MAC that owns
     * targetIp.
     */
    void sendArpBroadcast(DataPathId dpid, int vlanId, IpAddress sourceIp, MacAddress sourceMac, IpAddress targetIp);

    ConnectionPoint sendPacket(MacAddress destinationMac, Packet packet);

    void sendPacket(final DataPathId dpid, final BigPortNumber port, final Packet packet);

    void sendArp(DataPathId dataPathId, BigPortNumber port, int vlanId, IpAddress sourceIpAddress, MacAddress sourceMacAddress, IpAddress ipAddress);

    void sendPing(DataPathId dataPathId, BigPortNumber port, MacAddress destinationMacAddress,
                  IpAddress destinationIpAddress, MacAddress sourceMacAddress, IpAddress sourceIpAddress,
                  int icmpId, int icmpSequence);

    void sendArpResponse(DataPathId dataPathId, BigPortNumber port, MacAddress publicIpMacAddress,
                         IpAddress publicIpAddress, MacAddress sourceMacAddress, IpAddress sourceIpAddress);

    ConnectionPoint sendDNSPacket(MacAddress destinationMac, Packet packet, IpAddress shadowIpAddress, MacAddress shadowMacAddress);

    int getCurrentUsageOfTheDnsShadowingSessionsBufferInPercent();

}
