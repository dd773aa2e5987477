package com.beltalio.spear.businesslogic.packetsbuffer.model;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.pkt.Packet;

import java.util.Date;

/**
 * A packet held back until the ARP entry of its destination is known. The date is the time the
 * packet was buffered; the buffer drops packets older than 5 seconds.
 */
public class AwaitingPacket {

    private final DataPathId dpid;
    private final Packet packet;
    private final Date date;

    public AwaitingPacket(DataPathId dpid, Packet packet) {
        this.dpid = dpid;
        this.packet = packet;
        this.date = new Date();
    }

    public DataPathId getDpid() {
        return dpid;
    }

    public Packet getPacket() {
        return packet;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "AwaitingPacket{" +
                "dpid=" + dpid +
                ", date=" + date +
                '}';
    }
}
