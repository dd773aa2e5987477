/*
 * Keeps the controller's fixed settings as private constants (the protocol version, flow cookies,
 * flow priorities and packet listener altitudes), and exposes only the version and the two
 * altitudes through static getters.
 */
package com.beltalio.spear.config;

import com.hp.of.lib.ProtocolVersion;

public class SpearConfig {
    private static final ProtocolVersion PROTOCOL_VERSION = ProtocolVersion.V_1_3;

    /**
     * At 50000, the link-disabling priority is above every other priority here, the highest of
     * which is 45017.
     */
    private static final long LINK_DISABLING_FLOW_COOKIE = 710000;
    private static final int LINK_DISABLING_FLOW_PRIORITY = 50000;

    private static final long BASIC_FLOWS_COOKIE = 710001;
    private static final int TABLE_MISS_FLOW_PRIORITY = 45000;
    /**
     * The derived priorities are offsets from the table-miss base, so changing the base moves them
     * together: broadcast 45005, ARP and DHCP 45010, MAC routing 45015, and MAC routing ARP and
     * DHCP 45017.
     */
    private static final int BROADCAST_FLOW_PRIORITY = TABLE_MISS_FLOW_PRIORITY + 5;
    private static final int ARP_FLOW_PRIORITY = TABLE_MISS_FLOW_PRIORITY + 10;
    private static final int DHCP_FLOW_PRIORITY = TABLE_MISS_FLOW_PRIORITY + 10;

    private static final long MAC_ROUTING_FLOW_COOKIE = 710002;
    private static final int MAC_ROUTING_FLOW_PRIORITY = TABLE_MISS_FLOW_PRIORITY + 15;
    private static final int MAC_ROUTING_ARP_FLOW_PRIORITY = TABLE_MISS_FLOW_PRIORITY + 17;
    private static final int MAC_ROUTING_DHCP_FLOW_PRIORITY = TABLE_MISS_FLOW_PRIORITY + 17;

    private static final int PACKET_BUFFER_PACKET_LISTENER_ALTITUDE = 9000;
    private static final int TOPOLOGY_PACKET_LISTENER_ALTITUDE = 9001;

    public static ProtocolVersion getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    public static int getPacketBufferPacketListenerAltitude() {
        return PACKET_BUFFER_PACKET_LISTENER_ALTITUDE;
    }

    public static int getTopologyPacketListenerAltitude() {
        return TOPOLOGY_PACKET_LISTENER_ALTITUDE;
    }
}
