/*
 * Keeps per-port statistics inside the SwitchInfo objects current and enforces storm blocking.
 * Port statistics replies are matched against the controller's port list for the datapath to set
 * link state, speed and byte samples, creating a PortInfo the first time a port reports. Each
 * PacketReceivedEvent raises one protocol counter on the port it arrived on. Every 500 ms a
 * scheduled task turns those counts into per-second rates and, for each enabled blocker whose
 * limit is exceeded, installs a temporary block flow, logs it and raises the port's block count.
 * The remaining methods reset or sum counters across every port of every known switch.
 */
package com.beltalio.spear.businesslogic.deviceinfoprovider.database;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.mp.MBodyPortStats;
import com.hp.of.lib.msg.Port;
import com.hp.of.lib.msg.PortState;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.deviceinfoprovider.api.DeviceInfoProvider;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.PortInfo;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.SwitchInfo;
import com.beltalio.spear.businesslogic.flow.api.FlowService;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.event.PacketReceivedEvent;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DeviceInfoSwitchPortsInfoUpdater {

    private final HPAdapterService hpAdapterService;
    private final DeviceInfoProvider deviceInfoProvider;
    private final FlowService flowService;
    private final DatabaseLogger databaseLogger;
    private final SettingsService settingsService;
    /**
     * All collaborators come in through the constructor and are final, so the instance holds no
     * other state; per-port data lives in the PortInfo objects the provider returns.
     */
    @Autowired
    public DeviceInfoSwitchPortsInfoUpdater(HPAdapterService hpAdapterService, DeviceInfoProvider deviceInfoProvider, FlowService flowService, DatabaseLogger databaseLogger, SettingsService settingsService) {
        this.hpAdapterService = hpAdapterService;
        this.deviceInfoProvider = deviceInfoProvider;
        this.flowService = flowService;
        this.databaseLogger = databaseLogger;
        this.settingsService = settingsService;
    }

    /**
     * Handles one port statistics reply for one switch; each entry updates only the PortInfo of
     * the port it names, and entries for ports the controller does not list are skipped.
     */
    public void updateSwitchPortsInfo(SwitchInfo switchInfo, MBodyPortStats.Array bodyArray) {

        for (MBodyPortStats body : bodyArray.getList()) {
            BigPortNumber portNumber = body.getPort();

            Port dpPort = getPort(switchInfo.getDataPathId(), portNumber);

            // A null port means the datapath or port is unknown to the controller; the LOCAL port
            // is excluded so it never gets a PortInfo.
            if (dpPort != null && !(dpPort.getPortNumber().equals(Port.LOCAL))) {

                Optional<PortInfo> portInfoOptional = switchInfo.getPortInfo(portNumber);

                // The new PortInfo is added to the switch before it is filled, so later lookups
                // and the scheduled storm check find this same object.
                PortInfo portInfo = portInfoOptional.orElseGet(() -> {
                    PortInfo pi = new PortInfo();
                    switchInfo.addPortInfo(portNumber, pi);
                    return pi;
                });

                // The link counts as up unless the port state contains LINK_DOWN; any other state
                // flags leave it up.
                portInfo.setLinkUp(!dpPort.getState().contains(PortState.LINK_DOWN));

                // Speed and byte samples are recorded only while the link is up, so a down port
                // keeps its last values and gets no zero sample.
                if (portInfo.isLinkUp()) {
                    portInfo.setMaxSpeed(dpPort.getCurrentSpeed());
                    portInfo.addSample(body.getRxBytes(), body.getTxBytes(), new Date());
                }
            }
        }
    }

    /**
     * Searches the datapath's port list linearly; returns null when the datapath is unknown or no
     * port has the requested number.
     */
    private Port getPort(DataPathId dpid, BigPortNumber port) {
        DataPathInfo dataPathInfo = hpAdapterService.getDataPathInfo(dpid);
        if (dataPathInfo == null)
            return null;

        List<Port> dpPorts = hpAdapterService.getDataPathInfo(dpid).ports();

        for(Port p : dpPorts){
            if (p.getPortNumber().equals(port))
                return p;
        }

        return null;
    }

    /**
     * Ports with no PortInfo are ignored; these counter methods never create one.
     */
    public void incrementBlockedDnsPacketCount(DataPathId dpid, BigPortNumber bigPortNumber) {
        PortInfo portInfo = deviceInfoProvider.getPortInfo(dpid, bigPortNumber);
        if (portInfo != null)
            portInfo.incrementBlockedDnsPacketCount();
    }

    public void incrementBlockedDhcpPacketCount(DataPathId dpid, BigPortNumber bigPortNumber) {
        PortInfo portInfo = deviceInfoProvider.getPortInfo(dpid, bigPortNumber);
        if (portInfo != null)
            portInfo.incrementBlockedDhcpPacketCount();
    }

    /**
     * Each reset walks every switch the provider knows and delegates to SwitchInfo; with no
     * switches it does nothing.
     */
    public void resetAllBlockedDnsPacketCounters() {
        for (Map.Entry<DataPathId, SwitchInfo> e : deviceInfoProvider.getSwitchesInfo().entrySet()) {
            e.getValue().resetAllBlockedDnsPacketCounters();
        }
    }

    public void resetAllBlockedDhcpPacketCounters() {
        for (Map.Entry<DataPathId, SwitchInfo> e : deviceInfoProvider.getSwitchesInfo().entrySet()) {
            e.getValue().resetAllBlockedDhcpPacketCounters();
        }
    }

    public void incrementDhcpPacketCount(ConnectionPoint connectionPort) {
        PortInfo portInfo = deviceInfoProvider.getPortInfo(connectionPort);
        if (portInfo != null)
            portInfo.incrementDhcpPacketCount();
    }

    public void incrementDnsPacketCount(ConnectionPoint connectionPort) {
        PortInfo portInfo = deviceInfoProvider.getPortInfo(connectionPort);
        if (portInfo != null)
            portInfo.incrementDnsPacketCount();
    }

    public void incrementArpPacketCount(ConnectionPoint connectionPort) {
        PortInfo portInfo = deviceInfoProvider.getPortInfo(connectionPort);
        if (portInfo != null)
            portInfo.incrementArpPacketCount();
    }

    public void incrementIcmpPacketCount(ConnectionPoint connectionPort) {
        PortInfo portInfo = deviceInfoProvider.getPortInfo(connectionPort);
        if (portInfo != null)
            portInfo.incrementIcmpPacketCount();
    }

    public void resetAllStormBlockerCounters() {
        for (Map.Entry<DataPathId, SwitchInfo> e : deviceInfoProvider.getSwitchesInfo().entrySet()) {
            e.getValue().resetAllStormBlockerCounters();
        }
    }

    public void resetAllStormArpBlockerCounters() {
        for (Map.Entry<DataPathId, SwitchInfo> e : deviceInfoProvider.getSwitchesInfo().entrySet()) {
            e.getValue().resetAllStormArpBlockerCounters();
        }
    }

    public void resetAllStormDnsBlockerCounters() {
        for (Map.Entry<DataPathId, SwitchInfo> e : deviceInfoProvider.getSwitchesInfo().entrySet()) {
            e.getValue().resetAllStormDnsBlockerCounters();
        }
    }

    public void resetAllStormDhcpBlockerCounters() {
        for (Map.Entry<DataPathId, SwitchInfo> e : deviceInfoProvider.getSwitchesInfo().entrySet()) {
            e.getValue().resetAllStormDhcpBlockerCounters();
        }
    }

    /**
     * Sums the ARP block counts over every port of every switch, giving the total since the last
     * reset, or 0 when no switch is known.
     */
    public int getAllStormArpBlockerCounters() {
        int result = 0;
        for (Map.Entry<DataPathId, SwitchInfo> e : deviceInfoProvider.getSwitchesInfo().entrySet()) {
            for (Map.Entry<BigPortNumber, PortInfo> portEntry : e.getValue().getPortsData().entrySet()) {
                result += portEntry.getValue().getStormArpBlockerCounter();
            }
        }

        return result;
    }

    public int getAllStormDnsBlockerCounters() {
        int result = 0;
        for (Map.Entry<DataPathId, SwitchInfo> e : deviceInfoProvider.getSwitchesInfo().entrySet()) {
            for (Map.Entry<BigPortNumber, PortInfo> portEntry : e.getValue().getPortsData().entrySet()) {
                result += portEntry.getValue().getStormDnsBlockerCounter();
            }
        }

        return result;
    }

    public int getAllStormDhcpBlockerCounters() {
        int result = 0;
        for (Map.Entry<DataPathId, SwitchInfo> e : deviceInfoProvider.getSwitchesInfo().entrySet()) {
            for (Map.Entry<BigPortNumber, PortInfo> portEntry : e.getValue().getPortsData().entrySet()) {
                result += portEntry.getValue().getStormDhcpBlockerCounter();
            }
        }

        return result;
    }

    /**
     * Order 2 places this among other listeners of the same event; Spring runs lower order values
     * first.
     */
    @EventListener
    @Order(2)
    public void handlePacketReceivedEvent(PacketReceivedEvent packetReceivedEvent) {
        Packet packet = packetReceivedEvent.getPacket();
        ConnectionPoint connectionPoint = packetReceivedEvent.getConnectionPoint();

        // Only the first matching protocol is counted, tested as DNS, ARP, DHCP, then ICMP, so
        // each packet raises at most one counter.
        if (packet.has(ProtocolId.DNS)) {
            incrementDnsPacketCount(connectionPoint);
        } else if (packet.has(ProtocolId.ARP)) {
            incrementArpPacketCount(connectionPoint);
        } else if (packet.has(ProtocolId.DHCP)) {
            incrementDhcpPacketCount(connectionPoint);
        } else if (packet.has(ProtocolId.ICMP)) {
            incrementIcmpPacketCount(connectionPoint);
        }
    }

    /**
     * Runs 500 ms after the previous run finishes, with the first run 5 seconds after startup, so
     * runs never overlap.
     */
    @Scheduled(fixedDelay = 500, initialDelay = 5000)
    public void calcStormPacketCounters() {

        for (Map.Entry<DataPathId, SwitchInfo> e : deviceInfoProvider.getSwitchesInfo().entrySet()) {
            for (Map.Entry<BigPortNumber, PortInfo> portEntry : e.getValue().getPortsData().entrySet()) {
                // Rates are refreshed before any check below reads them, using the same 500 as the
                // schedule's fixedDelay.
                portEntry.getValue().calcPacketCountPerSec(500);

                // The try sits inside the port loop, so an exception is logged and the remaining
                // ports are still checked.
                try {
                    // Settings are read afresh on each check, so turning a blocker on or off, or
                    // changing its limit, takes effect on the next tick.
                    if (settingsService.getSpearSettings().isStormArpBlockerActive()) {
                        // The comparison is strictly greater, so a rate equal to the limit does
                        // not trigger a block.
                        if (portEntry.getValue().getArpPacketCountPerSec() > settingsService.getSpearSettings().getStormArpBlockerMaxPerSec()) {

                            // Blocking happens only when isStormArpBlockerTimeouted is true;
                            // otherwise the port is left as it is for this tick, even if the rate
                            // stays high.
                            if (portEntry.getValue().isStormArpBlockerTimeouted()) {
                                // The next timeout is derived from the configured base ARP timeout
                                // and the number of ARP blocks this port has had so far.
                                int timeout = PortInfo.calcNextTimeoutForStormBlocker(settingsService.getSpearSettings().getStormArpBlockerTimeout(), portEntry.getValue().getStormArpBlockerCounter());
                                portEntry.getValue().setStormArpBlockerTimeout(timeout);
                                flowService.addTemporarilyPortBlockForArpFlow(new ConnectionPoint(e.getKey(), portEntry.getKey()), timeout);

                                // Logged as an error so the block is recorded in the database log
                                // with the switch, port and seconds.
                                databaseLogger.error(String.format("ARP Storm Blocker blocked the port: %s[%s] for %ss", e.getKey(), portEntry.getKey(), timeout));
                                // The count rises after the timeout is computed, so each
                                // calculation sees only the blocks that came before it.
                                portEntry.getValue().incrementStromArpBlockerCounter();
                            }

                        }
                    }
                    // DNS and DHCP repeat the ARP steps with their own settings and counters; the
                    // checks are independent, so one port can be blocked for several protocols in
                    // a single tick.
                    if (settingsService.getSpearSettings().isStormDnsBlockerActive()) {
                        if (portEntry.getValue().getDnsPacketCountPerSec() > settingsService.getSpearSettings().getStormDnsBlockerPerSec()) {

                            if (portEntry.getValue().isStormDnsBlockerTimeouted()) {
                                int timeout = PortInfo.calcNextTimeoutForStormBlocker(settingsService.getSpearSettings().getStormDnsBlockerTimeout(), portEntry.getValue().getStormDnsBlockerCounter());
                                portEntry.getValue().setStormDnsBlockerTimeout(timeout);
                                flowService.addTemporarilyPortBlockForDnsFlow(new ConnectionPoint(e.getKey(), portEntry.getKey()), timeout);

                                databaseLogger.error(String.format("DNS Storm Blocker blocked the port: %s[%s] for %ss", e.getKey(), portEntry.getKey(), timeout));
                                portEntry.getValue().incrementStormDnsBlockerCounter();
                            }

                        }
                    }
                    if (settingsService.getSpearSettings().isStormDhcpBlockerActive()) {
                        if (portEntry.getValue().getDhcpPacketCountPerSec() > settingsService.getSpearSettings().getStormDhcpBlockerMaxPerSec()) {

                            if (portEntry.getValue().isStormDhcpBlockerTimeouted()) {
                                int timeout = PortInfo.calcNextTimeoutForStormBlocker(settingsService.getSpearSettings().getStormDhcpBlockerTimeout(), portEntry.getValue().getStormDhcpBlockerCounter());
                                portEntry.getValue().setStormDhcpBlockerTimeout(timeout);
                                flowService.addTemporarilyPortBlockForDhcpFlow(new ConnectionPoint(e.getKey(), portEntry.getKey()), timeout);

                                databaseLogger.error(String.format("DHCP Storm Blocker blocked the port: %s[%s] for %ss", e.getKey(), portEntry.getKey(), timeout));
                                portEntry.getValue().incrementStormDhcpBlockerCounter();
                            }

                        }
                    }
                } catch (Exception exception) {
                    // Logged at debug level only, and the loop carries on with the next port.
                    LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.DISPU01, "Exception in calcStormPacketCounters: {}", exception);
                }
            }
        }

    }
}
