/*
 * Turns packets seen by switches into host sightings. Each PacketReceivedEvent is handled
 * asynchronously on a named executor. A packet is considered only if its connection point is not
 * part of the known topology. From an ARP or IP packet over Ethernet it builds a Host from the
 * source MAC, connection point, VLAN and, where allowed, an IP address. Hosts that are not routers
 * or router connection-test sources go to HostsPacketsHandler. Separately, when ARP debug settings
 * are active, it logs ARP packets that pass the configured MAC and IP filters.
 */
package com.beltalio.spear.businesslogic.hosts.eventlistener;

import com.hp.util.ip.IpAddress;
import com.hp.util.pkt.Arp;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.beltalio.spear.businesslogic.hosts.impl.HostsPacketsHandler;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.event.PacketReceivedEvent;
import com.beltalio.spear.utils.log.LogHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class HostsPacketReceivedEventListener
{
    private final TopologyService topologyService;
    private final RoutersRepository routersRepository;
    private final HostsPacketsHandler hostsPacketsHandler;

    @Autowired
    public HostsPacketReceivedEventListener
    (
            TopologyService topologyService,
            HostsPacketsHandler hostsPacketsHandler,
            RoutersRepository routersRepository
    )
    {
        this.topologyService = topologyService;
        this.hostsPacketsHandler = hostsPacketsHandler;
        this.routersRepository = routersRepository;
    }

    /**
     * Runs on the named executor, so the event publisher does not wait for this handling, and
     * several packets may be handled at once; the fields are only read after construction.
     */
    @Async("threadPoolTaskExecutorForArpPacketListener")
    @EventListener
    public void handlePacketReceivedEvent(PacketReceivedEvent packetReceivedEvent)
    {
        Packet packet = packetReceivedEvent.getPacket();
        ConnectionPoint connectionPoint = packetReceivedEvent.getConnectionPoint();

        // These flags only feed the debug log line at the end; they do not affect host handling.
        boolean logIsDirectConnectionToDevice = false;
        boolean logIsHostEvent = false;

        // not internal
        if (!topologyService.hasConnectionPoint(connectionPoint))
        {

            // check for host presence

            Host host = null;

            // Set for any packet on a non-topology connection point, even when no host is built
            // from it.
            logIsDirectConnectionToDevice = true;

            //ethernet
            if (packet.has(ProtocolId.ETHERNET))
            {
                Ethernet ethernet = packet.get(ProtocolId.ETHERNET);

                // arp
                if (packet.has(ProtocolId.ARP))
                {
                    Arp arp = packet.get(ProtocolId.ARP);

                    // The host is keyed by the Ethernet source MAC, not by the MAC inside the ARP
                    // payload.
                    host = new Host(ethernet.srcAddr());
                    host.setConnectionPoint(connectionPoint);
                    host.setVlan(ethernet.vlanId());

                    // take the sender IP only if no known switch has the sender MAC
                    if (!topologyService.hasSwitchWithMacAddress(arp.senderMacAddr()))
                    {
                        host.setIpAddress(arp.senderIpAddr());
                    }
                }
                else
                // ip
                if (packet.has(ProtocolId.IP))
                {
                    // Reached only for packets without ARP, so ARP wins when both are present; the
                    // host is filled the same way as in the ARP branch.
                    host = new Host(ethernet.srcAddr());
                    host.setConnectionPoint(connectionPoint);
                    host.setVlan(ethernet.vlanId());

                    Ip ip = packet.get(ProtocolId.IP);

                    // dhcp
                    if (packet.has(ProtocolId.DHCP))
                    {
                        // ignore values of "0.0.0.0"
                        if (!ip.srcAddr().equals(IpAddress.UNDETERMINED_IPv4))
                        {
                            host.setIpAddress(ip.srcAddr());
                        }
                    }
                    else
                    {
                        host.setIpAddress(ip.srcAddr());
                    }
                }
            }

            // A null host means the packet had no Ethernet layer, or had Ethernet with neither ARP
            // nor IP, and nothing is reported; otherwise router MACs and router connection-test
            // IPs are dropped before the handler sees the host.
            if (host != null && !routersRepository.isRouterMacAddress(host.getMacAddress()) && !routersRepository.isRouterConnectionTestSource(host.getIpAddress()))
            {
                logIsHostEvent = true;
                hostsPacketsHandler.handleHostThatSentPacket(host);
            }
        }

        // debug

        boolean makelog = SpearConfig.getDebugArpSettings().getActive() && SpearConfig.inDebugLevel(SpearConfig.DEBUG_LEVEL_DEBUG)
                && (SpearConfig.getDebugArpSettings().getLogAnyConnectionPoint() || logIsDirectConnectionToDevice || SpearConfig.getDebugArpSettings().getLogAnyConnectionPoint());

        // only ARP packets

        if (makelog && packet.has(ProtocolId.ARP) && packet.has(ProtocolId.ETHERNET))
        {
            // FILTER

            Arp arp = packet.get(ProtocolId.ARP);
            Ethernet ethernet = packet.get(ProtocolId.ETHERNET);

            // makelog is true only when ARP debug is active at DEBUG level and either any
            // connection point is to be logged or the packet came from a non-topology point. Each
            // filter below can only clear it, so both must pass. An empty filter skips its check,
            // and a non-empty MAC filter needs a match on either the source or the destination
            // MAC.
            if (!SpearConfig.getDebugArpSettings().getMacAddress().isEmpty())
            {
                if (!LogHelper.isMatchedToTheFilter(ethernet.srcAddr().toString(), SpearConfig.getDebugArpSettings().getMacAddress())
                        && !LogHelper.isMatchedToTheFilter(ethernet.dstAddr().toString(), SpearConfig.getDebugArpSettings().getMacAddress()))
                {
                    makelog = false;
                }
            }

            // The IP filter matches against the ARP sender and target IPs, not the IP layer, so it
            // applies only to ARP payload addresses.
            if (!SpearConfig.getDebugArpSettings().getIpAddress().isEmpty())
            {
                if (!LogHelper.isMatchedToTheFilter(arp.senderIpAddr().toString(), SpearConfig.getDebugArpSettings().getIpAddress())
                        && !LogHelper.isMatchedToTheFilter(arp.targetIpAddr().toString(), SpearConfig.getDebugArpSettings().getIpAddress()))
                {
                    makelog = false;
                }
            }

            if (makelog)
            {
                // Looked up only when a line will be written. It tags the destination as a switch
                // and suppresses the packet dump for such packets, even when details are enabled.
                boolean dstIsSwitch = topologyService.hasSwitchWithMacAddress(ethernet.dstAddr());

                // Placeholders in order: source MAC, destination MAC with an optional switch tag,
                // opcode, connection point, direct flag, host-event flag, and an optional
                // multi-line packet dump.
                LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.ARP01, "ARP Packet {} -> {}{} opCode:{}, cp:{}, {}, {} {}",
                        ethernet.srcAddr(),
                        ethernet.dstAddr(), dstIsSwitch ? "-SWITCH" : "",
                        arp.opCode(), connectionPoint.toHumanString(),
                        logIsDirectConnectionToDevice ? "DIRECT" : "NO-DIRECT",
                        logIsHostEvent ? "HOSTEVENT" : "",
                        (SpearConfig.getDebugArpSettings().getLogPacketDetails() && !dstIsSwitch) ? "\n" + packet.toDebugString() : ""
                );
            }
        }
    }
}
