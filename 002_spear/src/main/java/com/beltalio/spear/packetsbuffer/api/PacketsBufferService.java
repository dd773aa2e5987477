package com.beltalio.spear.packetsbuffer.api;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Packet;
import com.beltalio.spear.packetsbuffer.model.AwaitingPacket;

import org.springframework.context.Lifecycle;

/**
 * Lifecycle lets the container start and stop the buffer together with its listeners.
 */
public interface PacketsBufferService extends Lifecycle {
    /**
     * removes from awaiting list all packets that are awaiting more than 5 seconds
     */
    void removeOutdatedAwaitingPackets();

    /**
     * Sends the packet directly if an ARP entry for the destination exists,
     * otherwise queues it until the address is resolved.
     * @param macAddress
     * @param dpid
     * @param packet
     */
    void addAwaitingPacket(MacAddress macAddress, DataPathId dpid, Packet packet);

    /**
     * Sends awaiting packets for provided mac address
     * and removes them from awaiting queue
     * @param dstAddress
     */
    void sendAwaitingPackets(MacAddress dstAddress);

    /**
     * Sends one packet straight to its switch and leaves the waiting queues as they are.
     */
    void sendAwaitingPacket(AwaitingPacket awaitingPacket);
}
