/*
 * Contract for holding packets per destination MAC address until that address is resolved and then
 * forwarding them, with lifecycle start and stop.
 */
package com.beltalio.spear.businesslogic.packetsbuffer.api;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Packet;
import com.beltalio.spear.businesslogic.packetsbuffer.model.AwaitingPacket;

import org.springframework.context.Lifecycle;

public interface PacketsBufferService extends Lifecycle {

    /**
     * Expected to be called periodically so packets whose address never resolves don't stay
     * queued.
     */
    void removeOutdatedAwaitingPackets();

    void addAwaitingPacket(MacAddress destinationAddress, DataPathId dataPathId, Packet packet);

    void sendAwaitingPackets(MacAddress macAddress);

    void sendAwaitingPacket(AwaitingPacket awaitingPacket);
}
