/*
 * Holds process-wide settings as static members: a numeric debug threshold with two log-code
 * filter strings, three groups of ARP, DHCP and DNS debug flags, and fixed values for lock flows,
 * packet listener ranks and timeouts. The mutable debug values live in static fields with static
 * setters, so any caller changes them for the whole JVM at once. The nested settings classes keep
 * their state in static fields too, so the instance references exposed here only serve as a route
 * to that shared state. inDebugLevel compares a requested level against the current threshold.
 */
package com.beltalio.spear.config;

import com.hp.of.lib.ProtocolVersion;

public class SpearConfig {
    /**
     * Debug levels
     */
    public static final int DEBUG_LEVEL_EMERGENCY = 0; // Well… - emergency situations. Avoid as much as possible
    public static final int DEBUG_LEVEL_ALERTS = 1; // an entity is misbehaving or has caused trouble
    public static final int DEBUG_LEVEL_CRITICAL = 2; // critic condition - recommend to use for SDN like connection errors switch
    public static final int DEBUG_LEVEL_ERRORS = 3; // error conditions triggered due to remotes or configurable things
    public static final int DEBUG_LEVEL_WARNINGS = 4; // not quite errors, but nearly so
    public static final int DEBUG_LEVEL_NOTIFICATIONS = 5; // default production mode -> notable events that entities have threshold 1 of.
    public static final int DEBUG_LEVEL_INFORMATION = 6; // not actually error, used for audits
    public static final int DEBUG_LEVEL_DEBUG = 7; // Lowest priority, like trace logging. Recommend to use for monitoring things everywhere (features…)

    /**
     * ARP debug switches are an active flag, MAC and IP strings and two logging flags, all static
     * and defaulting to false or empty, so every use of this class sees one shared set.
     */
    public static class DebugArpSettings {
        public static boolean active = false;
        public static String macAddress = "";
        public static String ipAddress = "";
        public static boolean logAnyConnectionPoint = false;
        public static boolean logPacketDetails = false;

        public static boolean getActive() {
            return active;
        }

        public static void setActive(boolean _active) {
            active = _active;
        }

        public static boolean getLogAnyConnectionPoint() {
            return logAnyConnectionPoint;
        }

        public static void setLogAnyConnectionPoint(boolean _logAnyConnectionPoint) {
            logAnyConnectionPoint = _logAnyConnectionPoint;
        }

        public static boolean getLogPacketDetails() {
            return logPacketDetails;
        }

        public static void setLogPacketDetails(boolean _logPacketDetails) {
            logPacketDetails = _logPacketDetails;
        }

        public static String getIpAddress() {
            return ipAddress;
        }

        public static void setIpAddress(String _ipAddress) {
            ipAddress = _ipAddress;
        }

        public static String getMacAddress() {
            return macAddress;
        }

        public static void setMacAddress(String _macAddress) {
            macAddress = _macAddress;
        }
    }

    /**
     * Holds the same five static fields as the ARP group but as a separate set, so DHCP debugging
     * is switched independently of ARP.
     */
    public static class DebugDhcpSettings {
        public static boolean active = false;
        public static String macAddress = "";
        public static String ipAddress = "";
        public static boolean logAnyConnectionPoint = false;
        public static boolean logPacketDetails = false;

        public static boolean getActive() {
            return active;
        }

        public static void setActive(boolean _active) {
            active = _active;
        }

        public static boolean getLogAnyConnectionPoint() {
            return logAnyConnectionPoint;
        }

        public static void setLogAnyConnectionPoint(boolean _logAnyConnectionPoint) {
            logAnyConnectionPoint = _logAnyConnectionPoint;
        }

        public static boolean getLogPacketDetails() {
            return logPacketDetails;
        }

        public static void setLogPacketDetails(boolean _logPacketDetails) {
            logPacketDetails = _logPacketDetails;
        }

        public static String getMacAddress() {
            return macAddress;
        }

        public static void setMacAddress(String _macAddress) {
            macAddress = _macAddress;
        }

        public static String getIpAddress() {
            return ipAddress;
        }

        public static void setIpAddress(String _ipAddress) {
            ipAddress = _ipAddress;
        }

    }

    /**
     * Adds a domain string and a logDroppedPacketsOnly flag to the ARP and DHCP set of fields,
     * both defaulting to empty or false.
     */
    public static class DebugDnsSettings {
        public static boolean active = false;
        public static String macAddress = "";
        public static String ipAddress = "";
        public static boolean logAnyConnectionPoint = false;
        public static boolean logPacketDetails = false;
        public static String domain = "";
        public static boolean logDroppedPacketsOnly = false;

        public static boolean getActive() {
            return active;
        }

        public static void setActive(boolean _active) {
            active = _active;
        }

        public static boolean getLogAnyConnectionPoint() {
            return logAnyConnectionPoint;
        }

        public static void setLogAnyConnectionPoint(boolean _logAnyConnectionPoint) {
            logAnyConnectionPoint = _logAnyConnectionPoint;
        }

        public static boolean getLogPacketDetails() {
            return logPacketDetails;
        }

        public static void setLogPacketDetails(boolean _logPacketDetails) {
            logPacketDetails = _logPacketDetails;
        }

        public static String getMacAddress() {
            return macAddress;
        }

        public static void setMacAddress(String _macAddress) {
            macAddress = _macAddress;
        }

        public static String getIpAddress() {
            return ipAddress;
        }

        public static void setIpAddress(String _ipAddress) {
            ipAddress = _ipAddress;
        }

        public static String getDomain() {
            return domain;
        }

        public static void setDomain(String _domain) {
            domain = _domain;
        }

        public static boolean getLogDroppedPacketsOnly() {
            return logDroppedPacketsOnly;
        }

        public static void setLogDroppedPacketsOnly(boolean _logDroppedPacketsOnly) {
            logDroppedPacketsOnly = _logDroppedPacketsOnly;
        }
    }

    /**
     * The default threshold is 5, notifications, so inDebugLevel passes for levels 0 to 5 and
     * fails for 6 and 7.
     */
    private static int debugLevel = DEBUG_LEVEL_NOTIFICATIONS;
    /**
     * Both filter strings start empty and are stored and returned exactly as given, with no
     * parsing in this class.
     */
    private static String debugLogCodeIgnore = "";
    private static String debugLogCodeAccept = "";

    /**
     * Because the nested classes' members are all static, member access through these references
     * resolves by the declared type and reaches the same shared fields as access by class name.
     */
    public static DebugArpSettings debugArpSettings;
    public static DebugDnsSettings debugDnsSettings;
    public static DebugDhcpSettings debugDhcpSettings;

    /**
     * Locking Settings
     */

    private static final ProtocolVersion PROTOCOL_VERSION = ProtocolVersion.V_1_3;

    /**
     * Fixed 64-bit cookie returned by getUpgradeLockCookie, distinct from the hard lock cookie
     * below.
     */
    private static final long UPGRADE_LOCK_COOKIE = 8648620612815683584L;
    /**
     * Evaluates to 59001, one above the hard lock priority, written as an offset below 65535, the
     * largest 16-bit value.
     */
    private static final int UPGRADE_LOCK_PRIORITY = 65535 - 6534;

    private static final long HARD_LOCK_COOKIE = 8648909784373788672L;
    /**
     * Evaluates to 59000; where both locks match the same packet, the upgrade lock's higher
     * priority wins under OpenFlow's highest-priority-first matching.
     */
    private static final int HARD_LOCK_PRIORITY = 65535 - 6535;

    /**
     * Evaluates to 59100, above the upgrade and hard lock priorities by 99 and 100.
     */
    private static final int STP_PRIORITY = 65535 - 6435;

    /**
     * Five consecutive altitudes from 9000 to 9004 give each packet listener a distinct rank;
     * swapping two values swaps their relative order.
     */
    private static final int PACKET_BUFFER_PACKET_LISTENER_ALTITUDE = 9000;
    private static final int TOPOLOGY_PACKET_LISTENER_ALTITUDE = 9001;
    private static final int DHCP_MANAGER_PACKET_LISTENER_ALTITUDE = 9002;
    private static final int DNS_MANAGER_PACKET_LISTENER_ALTITUDE = 9003;
    private static final int CONNECTION_TESTER_PACKET_LISTENER_ALTITUDE = 9004;

    private static final int IGNORE_ARP_AFTER_DHCPIP_TIMEOUT = 1000;

    /**
     * These public constants are read directly; HOST_PENDING_TIMEOUT is also returned by
     * getHostPendingTimeout, so both routes give 310.
     */
    public static final int WAN_CONNECTION_TEST_COLLECT_INTERVAL = 10;

    public static final int SWITCH_READY_AT_DELAY = 10;
    public static final int HOST_PENDING_TIMEOUT = 310;

    /**
     * The two table values, 0 and 200, are exposed only as public constants with no getters.
     */
    public static final int OVSWITCH_TABLE_MAPPER_100 = 0;
    public static final int OVSWITCH_TABLE_MAPPER_200 = 200;

    /**
     * The protocol version is fixed at V_1_3 and has no setter.
     */
    public static ProtocolVersion getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    public static long getUpgradeLockCookie() {
        return UPGRADE_LOCK_COOKIE;
    }

    public static int getUpgradeLockPriority() {
        return UPGRADE_LOCK_PRIORITY;
    }

    public static long getHardLockCookie() {
        return HARD_LOCK_COOKIE;
    }

    public static int getHardLockPriority() {
        return HARD_LOCK_PRIORITY;
    }

    public static int getPacketBufferPacketListenerAltitude() {
        return PACKET_BUFFER_PACKET_LISTENER_ALTITUDE;
    }

    public static int getTopologyPacketListenerAltitude() {
        return TOPOLOGY_PACKET_LISTENER_ALTITUDE;
    }

    public static int getDhcpManagerPacketListenerAltitude() {
        return DHCP_MANAGER_PACKET_LISTENER_ALTITUDE;
    }

    public static int getDnsManagerPacketListenerAltitude() {
        return DNS_MANAGER_PACKET_LISTENER_ALTITUDE;
    }

    public static int getConnectionTesterPacketListenerAltitude() {
        return CONNECTION_TESTER_PACKET_LISTENER_ALTITUDE;
    }

    public static int getIgnoreArpAfterDhcpipTimeout() {
        return IGNORE_ARP_AFTER_DHCPIP_TIMEOUT;
    }

    public static int getHostPendingTimeout() {
        return HOST_PENDING_TIMEOUT;
    }

    /**
     * Accepts any int without a range check: a value above 7 makes inDebugLevel pass for every
     * level from 0 to 7, and a negative one makes it fail for all of them.
     */
    public static void setDebugLevel(int newDebugLevel) {
        debugLevel = newDebugLevel;
    }

    public static int getDebugLevel() {
        return debugLevel;
    }

    /**
     * Returns true when the threshold is at or above the requested level, so larger numbers are
     * chattier; with the threshold at 4, a level 3 error check passes and a level 7 debug check
     * fails.
     */
    public static boolean inDebugLevel(int ifDebugLevel) {
        return debugLevel >= ifDebugLevel;
    }

    public static void setDebugLogCodeIgnore(String newDebugLogCodeIgnore) {
        debugLogCodeIgnore = newDebugLogCodeIgnore;
    }

    public static String getDebugLogCodeIgnore() {
        return debugLogCodeIgnore;
    }

    public static void setDebugLogCodeAccept(String newDebugLogCodeAccept) {
        debugLogCodeAccept = newDebugLogCodeAccept;
    }

    public static String getDebugLogCodeAccept() {

        return debugLogCodeAccept;
    }

    public static DebugDnsSettings getDebugDnsSettings() {
        return debugDnsSettings;
    }

    public static DebugDhcpSettings getDebugDhcpSettings() {
        return debugDhcpSettings;
    }

    public static DebugArpSettings getDebugArpSettings() {
        return debugArpSettings;
    }

    /**
     * The DNS shadowing and timeout values are hard-coded returns with no backing field or setter,
     * so changing them means editing these methods; no units are stated here.
     */
    public static int getDnsShadowingBufferSize() {
        return 10000;
    }

    public static int getDnsShadowingBufferDuration() {
        return 5;
    }

    public static int getDnsFlowHardTimeout() {
        return 10;
    }

    /**
     * Returns a fixed 30 for the switch flow lock hard timeout, following the same hard-coded
     * pattern.
     */
    public static int getChangesSwitchFlowLockHardTimeout() {
        return 30;
    }
}
