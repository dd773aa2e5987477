/*
 * Handles DHCP packet-ins from the OpenFlow controller. It registers as a director-role DHCP
 * listener at startup and republishes each message context as a Spring event, which is then
 * processed asynchronously. Packets entering at connection points the topology does not know are
 * forwarded: OFFERs and ACKs go to the client hardware address and other types to the Ethernet
 * destination, and with snooping on, replies from non-permitted servers are dropped. ACKs also
 * update the host's IP and lease through HostsService. Debug logging can be narrowed by MAC and IP
 * filters.
 */
package com.beltalio.spear.businesslogic.dhcpmanager.listener;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.ErrorEvent;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Dhcp;
import com.hp.util.pkt.DhcpOption;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.beltalio.spear.businesslogic.deviceinfoprovider.database.DeviceInfoSwitchPortsInfoUpdater;
import com.beltalio.spear.businesslogic.dhcpmanager.api.DhcpManagerService;
import com.beltalio.spear.businesslogic.hosts.api.HostsService;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.businesslogic.packettransmitter.api.PacketTransmitterService;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.utils.log.LogHelper;
import com.beltalio.spear.utils.packetcounter.PacketCounter;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.Lifecycle;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class DhcpManagerPacketListenerImpl implements SequencedPacketListener, Lifecycle, DhcpManagerPacketListener {

    @Autowired
    private TopologyService topologyService;

    @Autowired
    private HostsService hostsService;

    @Autowired
    private ControllerService controllerService;

    @Autowired
    private DhcpManagerService dhcpManagerService;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private PacketTransmitterService packetTransmitterService;

    @Autowired
    private DeviceInfoSwitchPortsInfoUpdater deviceInfoSwitchPortsInfoUpdater;

    @Autowired
    private ApplicationEventPublisher publisher;

    private boolean running;

    /**
     * Controller callback that only publishes the context, so the controller's thread returns
     * without doing the DHCP work.
     */
    public void event(MessageContext messageContext) {
        publisher.publishEvent(new DhcpEventMessageContext(messageContext));
    }

    /**
     * Spring delivers each published DhcpEventMessageContext here. With async execution enabled,
     * it runs on the named executor, so several packets may be handled at the same time.
     */
    @Override
    @Async("threadPoolTaskExecutorForDhcpPacketListener")
    @EventListener
    public void threadedEvent(DhcpEventMessageContext dhcpEventMessageContext) {
        Packet packet = dhcpEventMessageContext.messageContext.decodedPacket();
        // Both layers are read further down, so a packet missing either one is ignored.
        if ((!packet.has(ProtocolId.DHCP)) || (!packet.has(ProtocolId.ETHERNET))) {
            return;
        }

        // The ingress switch and port form the connection point used for the topology lookup, the
        // permitted-server check and the per-port blocked counter.
        DataPathId dpid = dhcpEventMessageContext.messageContext.srcEvent().dpid();
        BigPortNumber port = dhcpEventMessageContext.messageContext.getPacketIn().getInPort();
        ConnectionPoint connectionPoint = new ConnectionPoint(dpid, port);
        boolean logIsDirectConnectionToDevice = false; // for logging


        // Only packets whose ingress point is unknown to the topology are forwarded. Packets at
        // known points are at most logged, and the flag records which case applied.
        if (!topologyService.hasConnectionPoint(connectionPoint)) {
            logIsDirectConnectionToDevice = true; // for logging

            Ethernet ethernet = packet.get(ProtocolId.ETHERNET);
            Dhcp dhcp           = packet.get(ProtocolId.DHCP);

            MacAddress destinationMac = ethernet.dstAddr();

            // With snooping on, an OFFER from a non-permitted server is dropped and counted both
            // globally and per switch port. A non-permitted ACK is dropped without counting and
            // without a host update. Every other message type is forwarded unchecked.
            if (settingsService.getSpearSettings().isDhcpSnoopingActive()) {
                if (dhcp.msgType().equals(DhcpOption.MessageType.OFFER)) {
                    if (dhcpManagerService.isPacketFromPermittedDhcpServer(dpid, port, packet)) {
                        packetTransmitterService.sendPacket(dhcp.clientHwAddr(), packet);
                    } else {
                        PacketCounter.incrementBlockedDhcpPacketCount();
                        deviceInfoSwitchPortsInfoUpdater.incrementBlockedDhcpPacketCount(connectionPoint.getDpid(), connectionPoint.getPort());
                    }
                } else if (dhcp.msgType().equals(DhcpOption.MessageType.ACK)) {
                    if (dhcpManagerService.isPacketFromPermittedDhcpServer(dpid, port, packet)) {
                        packetTransmitterService.sendPacket(dhcp.clientHwAddr(), packet);
                        setHostIpByDhcp(dhcp);
                    }
                } else {
                    packetTransmitterService.sendPacket(destinationMac, packet);
                }

            } else {
                // With snooping off, an ACK updates the host before it is forwarded. OFFERs and
                // ACKs go to the client, and other message types go to the Ethernet destination.
                if (dhcp.msgType().equals(DhcpOption.MessageType.ACK)) {
                    setHostIpByDhcp(dhcp);
                }

                if (dhcp.msgType().equals(DhcpOption.MessageType.OFFER)
                        || dhcp.msgType().equals(DhcpOption.MessageType.ACK)) {
                    packetTransmitterService.sendPacket(dhcp.clientHwAddr(), packet);
                } else {
                    packetTransmitterService.sendPacket(destinationMac, packet);
                }
            }
        }

        // log the packet, if it should be logged
        boolean makelog =
            SpearConfig.getDebugDhcpSettings().getActive()
            && SpearConfig.inDebugLevel(SpearConfig.DEBUG_LEVEL_DEBUG)
            && (
                SpearConfig.getDebugDhcpSettings().getLogAnyConnectionPoint()
                || logIsDirectConnectionToDevice
            );

        // Logging requires the debug DHCP settings to be active and the debug level to be enabled.
        // It also requires either any-connection-point logging or a packet from an unknown point.
        if (makelog) {

            // An empty MAC or IP filter is skipped. A non-empty MAC filter suppresses the log
            // unless it matches the Ethernet source or destination, and a non-empty IP filter
            // suppresses it unless it matches the DHCP client or your address. Example: with only
            // a MAC filter set, a packet whose Ethernet source and destination both miss it is not
            // logged.
            Dhcp dhcp = packet.get(ProtocolId.DHCP);
            Ethernet ethernet = packet.get(ProtocolId.ETHERNET);

            // check if a filter is set and if it matches;
            // a filter that is provided but not matched suppresses the log
            if (
                (
                    !SpearConfig.getDebugDhcpSettings().getMacAddress().isEmpty()
                    && !(
                        LogHelper.isMatchedToTheFilter( ethernet.srcAddr().toString(), SpearConfig.getDebugDhcpSettings().getMacAddress() )
                        || LogHelper.isMatchedToTheFilter( ethernet.dstAddr().toString(), SpearConfig.getDebugDhcpSettings().getMacAddress() )
                    )
                )
                ||
                (
                    !SpearConfig.getDebugDhcpSettings().getIpAddress().isEmpty()
                    && !(
                        LogHelper.isMatchedToTheFilter( dhcp.clientAddr().toString(), SpearConfig.getDebugDhcpSettings().getIpAddress() )
                        || LogHelper.isMatchedToTheFilter( dhcp.yourAddr().toString(), SpearConfig.getDebugDhcpSettings().getIpAddress() )
                    )
                )
            ) makelog = false;

            if (makelog) {
                // Packet details are appended only when enabled and the Ethernet destination is
                // not a known switch MAC; such destinations get a -SWITCH marker instead.
                boolean dstIsSwitch = topologyService.hasSwitchWithMacAddress(ethernet.dstAddr());
                LogHelper.log(
                    SpearConfig.DEBUG_LEVEL_DEBUG,
                    LogHelper.LogCode.DHCP01,
                    "DHCP Packet {} => {} ->{}-> {}{}, {}, {}",
                    connectionPoint.toHumanString(), // DHCP01 1
                    ethernet.srcAddr(), // DHCP01 2
                    dhcp.msgType(), // DHCP01 3
                    ethernet.dstAddr(), // DHCP01 4
                    dstIsSwitch ? "-SWITCH" : "", // DHCP01 5
                    logIsDirectConnectionToDevice ? "DIRECT" : "NO-DIRECT", // DHCP01 6
                    SpearConfig.getDebugDhcpSettings().getLogPacketDetails() && !dstIsSwitch ? "\n" + packet.toDebugString() : "" // DHCP01 7
                );
            }
        }
    }

    private void setHostIpByDhcp(Dhcp dhcp) {
        HostsChanges hostsChanges = new HostsChanges(dhcp.clientHwAddr());
        hostsChanges.setHasIpFromDhcp(true);
        hostsChanges.setStoredInDatabase(true);
        if (!dhcp.yourAddr().equals(IpAddress.UNDETERMINED_IPv4)) {
            hostsChanges.setIpAddress(dhcp.yourAddr());
        } else {
            hostsChanges.setIpAddress(dhcp.clientAddr());
        }
        hostsChanges.setDhcpIp(hostsChanges.getIpAddress().value());

        // AddrLeaseTime
        try {
            // The date is set before the lease option is read. If reading or converting the option
            // throws, the change keeps the new date but no timeout and is still applied.
            hostsChanges.setDhcpDateToNow();
            hostsChanges.setDhcpTimeout(
                (int) dhcp
                    .options().get(DhcpOption.Code.ADDR_LEASE_TIME)
                    .number()
            );

        } catch (Exception e) {
            LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, "DHCP ACK OPTIONS.ADDR_LEASE_TIME not exists???");
        }

        hostsService.updateHosts(hostsChanges);
        LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, "Host {} received IP <{}> from DHCP.", dhcp.clientHwAddr(), hostsChanges.getIpAddress().value());
    }

    public void errorEvent(ErrorEvent errorEvent) {
    }

    /**
     * Registers for DHCP packets only, in the director role at the altitude from SpearConfig. The
     * running check keeps a repeated start from registering twice.
     */
    @Override
    public void start() {
        if (!isRunning()) {
            Set<ProtocolId> protocols = new HashSet<>();
            protocols.add(ProtocolId.DHCP);
            controllerService.addPacketListener(this, PacketListenerRole.DIRECTOR, SpearConfig.getDhcpManagerPacketListenerAltitude(), protocols);
            running = true;
        }
    }

    @Override
    public void stop() {
        if (isRunning()) {
            controllerService.removePacketListener(this);
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Registration starts once the bean is constructed and is removed at shutdown by preDestroy.
     */
    @PostConstruct
    private void postConstruct() {
        this.start();
    }

    @PreDestroy
    private void preDestroy() {
        this.stop();
    }

}
