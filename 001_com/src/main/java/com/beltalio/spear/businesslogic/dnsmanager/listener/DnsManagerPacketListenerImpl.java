/*
 * Handles DNS packet-ins from the controller. The controller callback event only wraps the message
 * and publishes it as a Spring event. threadedEvent then handles it on the named executor. Only
 * packets arriving on ports the topology does not list as connection points are acted on. Each is
 * classed as server-bound (destination port 53) or client-bound, then sent on as is, redirected
 * through DNS shadowing, or dropped and counted, depending on the security whitelist and shadowing
 * settings. A filtered debug log line may follow. Registration with the controller happens in
 * postConstruct and removal in preDestroy, guarded by the running flag.
 */
package com.beltalio.spear.businesslogic.dnsmanager.listener;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.ErrorEvent;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.TcpUdpPort;
import com.hp.util.pkt.Dns;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.Tcp;
import com.hp.util.pkt.Udp;
import com.beltalio.spear.businesslogic.deviceinfoprovider.database.DeviceInfoSwitchPortsInfoUpdater;
import com.beltalio.spear.businesslogic.packettransmitter.api.PacketTransmitterService;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.entity.DnsServerEntity;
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

/**
 * Serves three roles: the controller listener callbacks (event, errorEvent), Spring Lifecycle
 * (start, stop, isRunning), and the asynchronous handler declared by DnsManagerPacketListener.
 */
@Component
public class DnsManagerPacketListenerImpl implements SequencedPacketListener, Lifecycle, DnsManagerPacketListener {

    /**
     * The topology service.
     */
    @Autowired
    private TopologyService topologyService;

    /**
     * The controller service.
     */
    @Autowired
    private ControllerService controllerService;

    /**
     * The settings service.
     */
    @Autowired
    private SettingsService settingsService;

    /**
     * The packetTransmitterService service.
     */
    @Autowired
    private PacketTransmitterService packetTransmitterService;

    /**
     * The deviceInfoSwitchPortsInfoUpdater service.
     */
    @Autowired
    private DeviceInfoSwitchPortsInfoUpdater deviceInfoSwitchPortsInfoUpdater;

    /**
     * The Spring event publisher.
     */
    @Autowired
    private ApplicationEventPublisher publisher;

    /**
     * True, if the listener is running.
     */
    private boolean running;

    /**
     * Check if the given ip is on whitelist.
     *
     * @param ipAddress the ip address
     * @return true, if whitelisted
     */
    private boolean isOnWhitelist(IpAddress ipAddress) {
        // Rereads the configured DNS servers and parses each IP string on every call, then scans
        // them in order. An empty server list returns false, so with security on and shadowing off
        // every DNS packet handled here is dropped.
        for (DnsServerEntity dnsServerEntity : settingsService.getDnsServers()) {
            IpAddress dnsAddress = IpAddress.valueOf(dnsServerEntity.getIp());
            if (ipAddress.equals(dnsAddress)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void event(MessageContext messageContext) {
        // Publishing hands the work to threadedEvent, which @Async runs on its own executor, so
        // the controller's callback thread returns without doing any forwarding or logging.
        publisher.publishEvent(
                new DnsEventMessageContext(messageContext));
    }

    /**
     * Controller error events are ignored by this listener.
     */
    @Override
    public void errorEvent(ErrorEvent errorEvent) {
    }

    /**
     * Threaded event.
     *
     * @param dnsEventMessageContext the dns event context
     */
    @Override
    @Async("threadPoolTaskExecutorForDnsPacketListener")
    @EventListener
    public void threadedEvent(DnsEventMessageContext dnsEventMessageContext) {
        // toServer stays true unless the packet is classed as client-bound; it only affects
        // whether the shadow address is shown in the log line.
        boolean dropped = false;
        boolean toServer = true;
        Packet packet = dnsEventMessageContext.messageContext.decodedPacket();
        if (!packet.has(ProtocolId.DNS)) {
            return;
        }
        // The ingress switch and port form the connection point used for the topology check, the
        // blocked-packet counters and the log source.
        DataPathId dpid = dnsEventMessageContext.messageContext.srcEvent().dpid();
        BigPortNumber port = dnsEventMessageContext.messageContext.getPacketIn().getInPort();
        ConnectionPoint connectionPoint = new ConnectionPoint(dpid, port);

        ConnectionPoint destinationConnectionPoint = null;
        boolean logIsDirectConnectionToDevice = false;
        // UNDETERMINED means no shadow IP. It stays so when shadowing is off or its IP setting is
        // empty, and the log then omits the "/ip" suffix.
        IpAddress dnsShadowingIpAddress = IpAddress.UNDETERMINED_IPv4;
        // Stays null unless shadowing is on and a MAC is configured; sendDNSPacket then receives
        // null.
        MacAddress dnsShadowingMacAddress = null;

        if (packet.has(ProtocolId.DNS) && packet.has(ProtocolId.IP) && packet.has(ProtocolId.ETHERNET)) {
            // Packets on ports the topology knows are neither forwarded nor dropped here; they can
            // only reach the logging stage, marked NO-DIRECT.
            if (!topologyService.hasConnectionPoint(connectionPoint)) {
                logIsDirectConnectionToDevice = true;
                Ethernet ethernet = packet.get(ProtocolId.ETHERNET);
                Ip ip = packet.get(ProtocolId.IP);
                // Either transport layer may be absent, so the check below tests each for null
                // before comparing ports.
                Udp udp = packet.get(ProtocolId.UDP);
                Tcp tcp = packet.get(ProtocolId.TCP);
                if (settingsService.getSpearSettings().isDnsShadowingActive()) {
                    if (!settingsService.getSpearSettings().getDnsShadowingIp().isEmpty()) {
                        dnsShadowingIpAddress = IpAddress.ip(settingsService.getSpearSettings().getDnsShadowingIp());
                    }
                    if (!settingsService.getSpearSettings().getDnsShadowingMac().isEmpty()) {
                        dnsShadowingMacAddress = MacAddress.mac(settingsService.getSpearSettings().getDnsShadowingMac());
                    }
                }

                // Example: a UDP query to port 53 is server-bound. A reply from port 53 to a
                // client's ephemeral port fails both tests and takes the client-bound branch.
                if ((udp != null && udp.dstPort().equals(TcpUdpPort.udpPort(53))) || (tcp != null && tcp.dstPort().equals(TcpUdpPort.tcpPort(53)))) {
                    boolean isDnsSecurityActive = settingsService.getSpearSettings().isDnsSecurityActive();
                    if (isDnsSecurityActive) {
                        // For server-bound traffic the whitelist is checked on the destination. A
                        // whitelisted server gets the packet through sendPacket even when
                        // shadowing is on.
                        if (isOnWhitelist(ip.dstAddr())) {
                            destinationConnectionPoint = packetTransmitterService.sendPacket(ethernet.dstAddr(), packet);
                        } else if (settingsService.getSpearSettings().isDnsShadowingActive()) {
                            destinationConnectionPoint = packetTransmitterService.sendDNSPacket(ethernet.dstAddr(), packet, dnsShadowingIpAddress, dnsShadowingMacAddress);
                        } else {
                            // Dropped packets increase both the global counter and the per-port
                            // counter. destinationConnectionPoint stays null and is logged as '?'.
                            PacketCounter.incrementBlockedDnsPacketCount();
                            deviceInfoSwitchPortsInfoUpdater.incrementBlockedDnsPacketCount(connectionPoint.getDpid(), connectionPoint.getPort());
                            dropped = true;
                        }
                    } else {
                        // With security off, only the shadowing setting picks the send path.
                        if (settingsService.getSpearSettings().isDnsShadowingActive()) {
                            destinationConnectionPoint = packetTransmitterService.sendDNSPacket(ethernet.dstAddr(), packet, dnsShadowingIpAddress, dnsShadowingMacAddress);
                        } else {
                            destinationConnectionPoint = packetTransmitterService.sendPacket(ethernet.dstAddr(), packet);
                        }
                    }
                } else {
                    // The else-branch covers every non-port-53 destination, including packets with
                    // neither UDP nor TCP.
                    toServer = false;
                    boolean isDnsSecurityActive = settingsService.getSpearSettings().isDnsSecurityActive();
                    if (isDnsSecurityActive) {
                        // For client-bound traffic the whitelist is checked on the source, the
                        // answering server. With shadowing on, both outcomes use sendDNSPacket, so
                        // the whitelist only changes the result when shadowing is off.
                        if (isOnWhitelist(ip.srcAddr())) {
                            if (settingsService.getSpearSettings().isDnsShadowingActive()) {
                                destinationConnectionPoint = packetTransmitterService.sendDNSPacket(ethernet.dstAddr(), packet, dnsShadowingIpAddress, dnsShadowingMacAddress);
                            } else {
                                destinationConnectionPoint = packetTransmitterService.sendPacket(ethernet.dstAddr(), packet);
                            }
                        } else if (settingsService.getSpearSettings().isDnsShadowingActive()) {
                            destinationConnectionPoint = packetTransmitterService.sendDNSPacket(ethernet.dstAddr(), packet, dnsShadowingIpAddress, dnsShadowingMacAddress);
                        } else {
                            PacketCounter.incrementBlockedDnsPacketCount();
                            deviceInfoSwitchPortsInfoUpdater.incrementBlockedDnsPacketCount(connectionPoint.getDpid(), connectionPoint.getPort());
                            dropped = true;
                        }
                    } else if (settingsService.getSpearSettings().isDnsShadowingActive()) {
                        destinationConnectionPoint = packetTransmitterService.sendDNSPacket(ethernet.dstAddr(), packet, dnsShadowingIpAddress, dnsShadowingMacAddress);
                    } else {
                        destinationConnectionPoint = packetTransmitterService.sendPacket(ethernet.dstAddr(), packet);

                    }
                }
            }
        }

        // Logging needs DNS debugging on and debug level 7. When logAnyConnectionPoint is off,
        // only packets from device ports are logged. When it is on, packets from any port are
        // logged, or only dropped ones if logDroppedPacketsOnly is on.
        boolean makelog = SpearConfig.getDebugDnsSettings().getActive() &&
                SpearConfig.inDebugLevel(SpearConfig.DEBUG_LEVEL_DEBUG) &&
                (
                        (!SpearConfig.getDebugDnsSettings().getLogAnyConnectionPoint() && logIsDirectConnectionToDevice)
                                ||
                                (SpearConfig.getDebugDnsSettings().getLogAnyConnectionPoint()
                                &&
                                (dropped || !SpearConfig.getDebugDnsSettings().getLogDroppedPacketsOnly()))
                );

        // Each filter below applies only when its setting is non-empty, and any failing filter
        // turns makelog off.
        if (makelog && packet.has(ProtocolId.DNS) && packet.has(ProtocolId.ETHERNET) && packet.has(ProtocolId.IP)) {
            Ethernet ethernet = packet.get(ProtocolId.ETHERNET);
            Ip ip = packet.get(ProtocolId.IP);
            Dns dns = packet.get(ProtocolId.DNS);
            // Filtering
            // By Mac Address
            if (!SpearConfig.getDebugDnsSettings().getMacAddress().isEmpty() ) {
                   // The MAC filter passes when either the source or the destination MAC matches;
                   // it fails only when neither does.
                   if ( (!LogHelper.isMatchedToTheFilter(ethernet.srcAddr().toString(),
                           SpearConfig.getDebugDnsSettings().getMacAddress()
                   ))
                            &&
                           (!LogHelper.isMatchedToTheFilter(ethernet.dstAddr().toString(),
                                   SpearConfig.getDebugDnsSettings().getMacAddress()
                           ))
                            ) {
                        makelog = false;
                    }


            }
            if (makelog) {
                // By IP Address
                if (!SpearConfig.getDebugDnsSettings().getIpAddress().isEmpty() ) {
                    // Same either-side rule as the MAC filter, applied to the IP addresses.
                    if (    (!LogHelper.isMatchedToTheFilter(ip.srcAddr().toString(),
                            SpearConfig.getDebugDnsSettings().getIpAddress()
                    ))
                            &&
                            (!LogHelper.isMatchedToTheFilter(ip.dstAddr().toString(),
                                    SpearConfig.getDebugDnsSettings().getIpAddress()
                            ))
                            ) {

                        makelog = false;
                    }

                }
            }
            if (makelog) {
                // By domain
                if (!SpearConfig.getDebugDnsSettings().getDomain().isEmpty() ) {
                    // The domain filter starts from false and passes if any query record's text
                    // matches. A packet with no query records is therefore never logged while this
                    // filter is set.
                    makelog = false;
                    for (Dns.Record record: dns.queries()) {
                        if (LogHelper.isMatchedToTheFilter(record.toString(),
                                SpearConfig.getDebugDnsSettings().getDomain())) {
                            makelog = true;
                            break;
                        }
                    }
                }
            }
            
            if (makelog) {
                // Example for a dropped query: "DNS Packet #7, <in point> => <src mac><<src ip>>
                // QUERY [DROP] <dst mac><<dst ip>> => ?, DIRECT". The "/shadow ip" suffix inside
                // the brackets appears only for server-bound packets with a determined shadow IP,
                // and packet details follow on a new line when enabled.
                LogHelper.log(
                        SpearConfig.DEBUG_LEVEL_DEBUG,
                        LogHelper.LogCode.DNS01,
                        "DNS Packet #{}, {} => {}<{}> {}{} {}<{}{}> => {}, {}{}",
                        dns.txId(),
                        // src
                        connectionPoint.toHumanString(), ethernet.srcAddr(), ip.srcAddr(),
                        dns.query() ? "QUERY" : "RESPONSE",
                        dropped ? " [DROP]" : "",
                        // dst
                        ethernet.dstAddr(), ip.dstAddr(),
                        toServer && !dnsShadowingIpAddress.isUndetermined() ? "/" + dnsShadowingIpAddress.toString() : "",
                        destinationConnectionPoint == null ? '?' :
                                destinationConnectionPoint.toHumanString(),
                        // direct/no-direct
                        logIsDirectConnectionToDevice ? "DIRECT" : "NO-DIRECT",

                        // --- details --
                        SpearConfig.getDebugDnsSettings().getLogPacketDetails() ? "\n" + packet.toDebugString() : ""
                );


            }
        }


    }

    /**
     * Starts the useCase.
     */
    public void start() {
        // Registers for DNS packets only, in the DIRECTOR role at the configured altitude. The
        // running flag keeps a second start from registering the listener twice.
        if (!running) {
            Set<ProtocolId> protocols = new HashSet<>();
            protocols.add(ProtocolId.DNS);
             controllerService.addPacketListener(this, PacketListenerRole.DIRECTOR,
                    SpearConfig.getDnsManagerPacketListenerAltitude(), protocols);
            running = true;
        }
    }

    /**
     * Stops the useCase.
     */
    public void stop() {
        if (running) {
            // Only unregisters when it was started, so repeated stop calls are no-ops.
            controllerService.removePacketListener(this);
            running = false;
        }
    }

    /**
     * True, if the useCase is running.
     *
     * @return true, if the useCase is running
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Start after bean properties are set.
     */
    @PostConstruct
    private void postConstruct() {
        // Starts the listener as soon as the bean is built, without waiting for an outside
        // Lifecycle start call.
        start();
    }

    /**
     * Stop before bean will be destroyed.
     */
    @PreDestroy
    private void preDestroy() {
        // Unregisters from the controller before the bean is destroyed, so no packet-ins arrive
        // once the bean is gone.
        stop();
    }

}
