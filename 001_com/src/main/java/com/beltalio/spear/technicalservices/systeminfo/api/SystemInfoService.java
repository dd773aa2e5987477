/*
 * Contract for finding the vendor name of a MAC address, counting packets by protocol with
 * per-second and per-minute readouts and resets, and reporting host load, CPU and RAM usage.
 */
package com.beltalio.spear.technicalservices.systeminfo.api;

import com.hp.util.pkt.Packet;
import com.beltalio.spear.domain.entity.enums.PacketType;

public interface SystemInfoService {

    String macToOUI(String mac);

    void incrementPacketCount(PacketType packetType);

    void incrementPacketCount(Packet packet);

    long getPacketCountPerSec(PacketType packetType);

    long getPacketCountPerMin(PacketType packetType);

    void clearPacketCountPerSec(PacketType packetType);

    void clearPacketCountPerMin(PacketType packetType);

    void clearAllPacketCountsPerSec();

    void clearAllPacketCountsPerMin();

    float getLoad();
    long getCPUUsage();
    long getRAMUsage();
}
