/*
 * Counts packets per protocol and publishes the tallies as per-second and per-minute figures,
 * along with MAC vendor lookup and host CPU and RAM percentages. Increments go into the live *_tmp
 * counters. The scheduled run and runPerMin copy those into the published fields and zero the live
 * ones, so getters return the last completed window rather than a partial one. Increments and both
 * rollovers lock the same instance, so no packet can be counted between a copy and its reset. The
 * vendor table is loaded in the constructor, and the OSHI hardware handle is created on the first
 * CPU or RAM query.
 */
package com.beltalio.spear.technicalservices.systeminfo.impl;

import com.hp.util.pkt.Packet;
import com.beltalio.spear.domain.entity.enums.PacketType;
import com.beltalio.spear.technicalservices.systeminfo.api.SystemInfoService;
import com.neovisionaries.oui.Oui;
import com.neovisionaries.oui.OuiCsvParser;

import java.io.IOException;
import java.util.Optional;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

@Service
public class SystemInfoServiceImpl implements SystemInfoService {

    /**
     * Live per-second tallies, bumped by incrementPacketCount and zeroed by run about once a
     * second.
     */
    private long packetCountARP_tmp = 0L;
    private long packetCountDHCP_tmp = 0L;
    private long packetCountDNS_tmp = 0L;
    private long packetCountICMP_tmp = 0L;
    private long packetCountOTHER_tmp = 0L;

    /**
     * Snapshot of the last completed second, written by copyTmpPerSec and read by
     * getPacketCountPerSec.
     */
    private long packetCountARP = 0L;
    private long packetCountDHCP = 0L;
    private long packetCountDNS = 0L;
    private long packetCountICMP = 0L;
    private long packetCountOTHER = 0L;

    /**
     * Live per-minute tallies; every increment also bumps these, and runPerMin zeroes them once a
     * minute.
     */
    private long packetCountARPperMin_tmp = 0L;
    private long packetCountDHCPperMin_tmp = 0L;
    private long packetCountDNSperMin_tmp = 0L;
    private long packetCountICMPperMin_tmp = 0L;
    private long packetCountOTHERperMin_tmp = 0L;

    /**
     * Snapshot of the last completed minute, written by copyTmpPerMin and read by
     * getPacketCountPerMin.
     */
    private long packetCountARPperMin = 0L;
    private long packetCountDHCPperMin = 0L;
    private long packetCountDNSperMin = 0L;
    private long packetCountICMPperMin = 0L;
    private long packetCountOTHERperMin = 0L;

    /**
     * Static, so each new instance reloads and replaces the shared table; it stays null if no load
     * has succeeded.
     */
    private static Oui oui = null;

    /**
     * Created on first use by setHardwareAbstractionLayer and reused by later CPU and RAM queries.
     */
    private HardwareAbstractionLayer hardwareAbstractionLayer = null;

    /**
     * Parses the oui.csv classpath resource; an IOException is only printed, so a failed first
     * load makes macToOUI return the empty string.
     */
    public SystemInfoServiceImpl() {
        try {
            oui = new Oui(new OuiCsvParser().parse(getClass().getClassLoader().getResource("oui.csv")));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String macToOUI(String mac) {
        // Returns the empty string, never null, both when the table did not load and when the MAC
        // matches no vendor.
        if (oui == null)
            return "";
        return Optional.ofNullable(oui.getName(mac)).orElse("");
    }

    /**
     * Each packet bumps both its per-second and its per-minute live counter; any type other than
     * ARP, DHCP, DNS or ICMP, OTHER included, counts as OTHER.
     */
    @Override
    public synchronized void incrementPacketCount(PacketType packetType) {
        switch (packetType) {
            case ARP:
                packetCountARP_tmp++;
                packetCountARPperMin_tmp++;
                break;
            case DHCP:
                packetCountDHCP_tmp++;
                packetCountDHCPperMin_tmp++;
                break;
            case DNS:
                packetCountDNS_tmp++;
                packetCountDNSperMin_tmp++;
                break;
            case ICMP:
                packetCountICMP_tmp++;
                packetCountICMPperMin_tmp++;
                break;
            default:
                packetCountOTHER_tmp++;
                packetCountOTHERperMin_tmp++;
        }
    }

    /**
     * Same bookkeeping as the PacketType overload, keyed on packet.innermostId(); ids other than
     * the four named cases go to OTHER.
     */
    @Override
    public synchronized void incrementPacketCount(Packet packet) {
        switch (packet.innermostId()) {
            case ARP:
                packetCountARP_tmp++;
                packetCountARPperMin_tmp++;
                break;
            case DHCP:
                packetCountDHCP_tmp++;
                packetCountDHCPperMin_tmp++;
                break;
            case DNS:
                packetCountDNS_tmp++;
                packetCountDNSperMin_tmp++;
                break;
            case ICMP:
                packetCountICMP_tmp++;
                packetCountICMPperMin_tmp++;
                break;
            default:
                packetCountOTHER_tmp++;
                packetCountOTHERperMin_tmp++;
        }
    }

    /**
     * Reads the published snapshot, not the live counter: if 5 ARP packets arrived in the last
     * completed second, ARP returns 5 until the next run. A PacketType not named here returns the
     * sum of all five buckets.
     */
    @Override
    public long getPacketCountPerSec(PacketType packetType) {
        switch (packetType) {
            case ARP:
                return packetCountARP;
            case DHCP:
                return packetCountDHCP;
            case DNS:
                return packetCountDNS;
            case ICMP:
                return packetCountICMP;
            case OTHER:
                return packetCountOTHER;
            default:
                return packetCountARP + packetCountDHCP + packetCountDNS + packetCountICMP + packetCountOTHER;
        }
    }

    /**
     * Per-minute counterpart of getPacketCountPerSec, with the same snapshot behaviour and the
     * same summing default.
     */
    @Override
    public long getPacketCountPerMin(PacketType packetType) {
        switch (packetType) {
            case ARP:
                return packetCountARPperMin;
            case DHCP:
                return packetCountDHCPperMin;
            case DNS:
                return packetCountDNSperMin;
            case ICMP:
                return packetCountICMPperMin;
            case OTHER:
                return packetCountOTHERperMin;
            default:
                return packetCountARPperMin + packetCountDHCPperMin + packetCountDNSperMin + packetCountICMPperMin + packetCountOTHERperMin;
        }
    }

    /**
     * Zeroes only the live counter, so the published value stays until the next run, which then
     * publishes the count since this clear; unmatched types are ignored.
     */
    @Override
    public void clearPacketCountPerSec(PacketType packetType) {
        switch (packetType) {
            case ARP:
                packetCountARP_tmp = 0L;
                break;
            case DHCP:
                packetCountDHCP_tmp = 0L;
                break;
            case DNS:
                packetCountDNS_tmp = 0L;
                break;
            case ICMP:
                packetCountICMP_tmp = 0L;
                break;
            case OTHER:
                packetCountOTHER_tmp = 0L;
                break;
            default:
                break;

        }
    }

    /**
     * Resets only the live per-minute counter of the given type; the published per-minute value is
     * untouched.
     */
    @Override
    public void clearPacketCountPerMin(PacketType packetType) {
        switch (packetType) {
            case ARP:
                packetCountARPperMin_tmp = 0L;
                break;
            case DHCP:
                packetCountDHCPperMin_tmp = 0L;
                break;
            case DNS:
                packetCountDNSperMin_tmp = 0L;
                break;
            case ICMP:
                packetCountICMPperMin_tmp = 0L;
                break;
            case OTHER:
                packetCountOTHERperMin_tmp = 0L;
                break;
            default:
                break;
        }
    }

    /**
     * Called by run right after copyTmpPerSec; reversing that order would publish zeros.
     */
    @Override
    public void clearAllPacketCountsPerSec() {
        packetCountARP_tmp = 0L;
        packetCountDHCP_tmp = 0L;
        packetCountDNS_tmp = 0L;
        packetCountICMP_tmp = 0L;
        packetCountOTHER_tmp = 0L;
    }

    /**
     * Called by runPerMin after copyTmpPerMin, starting the next minute's window at zero.
     */
    @Override
    public void clearAllPacketCountsPerMin() {
        packetCountARPperMin_tmp = 0L;
        packetCountDHCPperMin_tmp = 0L;
        packetCountDNSperMin_tmp = 0L;
        packetCountICMPperMin_tmp = 0L;
        packetCountOTHERperMin_tmp = 0L;
    }

    @Override
    public float getLoad() {
        return 0;
    }

    /**
     * Builds the OSHI SystemInfo only while no handle exists; later calls keep the existing one.
     */
    private void setHardwareAbstractionLayer() {
        if (hardwareAbstractionLayer == null) {
            SystemInfo systemInfo = new SystemInfo();
            hardwareAbstractionLayer = systemInfo.getHardware();
        }
    }

    /**
     * Any exception is printed and reported as 0 percent.
     */
    @Override
    public long getCPUUsage() {
        try {
            setHardwareAbstractionLayer();
            if (hardwareAbstractionLayer == null) {
                SystemInfo systemInfo = new SystemInfo();
                hardwareAbstractionLayer = systemInfo.getHardware();
            }
            // getSystemCpuLoad gives a fraction, so 0.237 becomes round(23.7) = 24 percent.
            return Math.round(hardwareAbstractionLayer.getProcessor().getSystemCpuLoad() * 100.0); // percents
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public long getRAMUsage() {
        try {
            setHardwareAbstractionLayer();
            // Used share of physical memory: with 8 GiB total and 2 GiB available, (8 - 2) / 8 =
            // 0.75, reported as 75. A total of 0 with nothing available gives NaN, which
            // Math.round turns into 0.
            return Math.round(((double) (hardwareAbstractionLayer.getMemory().getTotal() - hardwareAbstractionLayer.getMemory().getAvailable()) /
                    hardwareAbstractionLayer.getMemory().getTotal()) * 100.0); //percents
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * Publishes the live per-second counters; its only caller is the synchronized run.
     */
    private void copyTmpPerSec() {
        packetCountARP = packetCountARP_tmp;
        packetCountDHCP = packetCountDHCP_tmp;
        packetCountDNS = packetCountDNS_tmp;
        packetCountICMP = packetCountICMP_tmp;
        packetCountOTHER = packetCountOTHER_tmp;
    }

    private void copyTmpPerMin() {
        packetCountARPperMin = packetCountARPperMin_tmp;
        packetCountDHCPperMin = packetCountDHCPperMin_tmp;
        packetCountDNSperMin = packetCountDNSperMin_tmp;
        packetCountICMPperMin = packetCountICMPperMin_tmp;
        packetCountOTHERperMin = packetCountOTHERperMin_tmp;
    }

    /**
     * fixedDelay waits 1000 ms after the previous run finishes, so each window lasts slightly over
     * a second. Copy then clear under the instance lock that the increments also take.
     */
    @Scheduled(fixedDelay = 1000)
    public synchronized void run() {
        try {
            copyTmpPerSec();
            clearAllPacketCountsPerSec();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Minute rollover with the same copy-then-clear order, starting 60000 ms after the previous
     * one finishes.
     */
    @Scheduled(fixedDelay = 60000)
    public synchronized void runPerMin() {
        try {
            copyTmpPerMin();
            clearAllPacketCountsPerMin();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
