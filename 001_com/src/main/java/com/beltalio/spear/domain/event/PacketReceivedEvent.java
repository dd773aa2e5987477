/*
 * Pairs a packet with the connection point it came in on. Both are set once in the constructor and
 * exposed only through getters.
 */
package com.beltalio.spear.domain.event;

import com.hp.util.pkt.Packet;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;

public class PacketReceivedEvent {
    private ConnectionPoint connectionPoint;
    private Packet packet;

    public PacketReceivedEvent(ConnectionPoint connectionPoint, Packet packet) {
        this.connectionPoint = connectionPoint;
        this.packet = packet;
    }

    public ConnectionPoint getConnectionPoint() {
        return connectionPoint;
    }

    public Packet getPacket() {
        return packet;
    }
}
