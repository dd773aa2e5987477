/*
 * Intercepts packet-ins that hit one specific table-miss cookie and blocks the controller's
 * default packet-out for them. IP packets that are not DHCP are handed to the packet buffer, and
 * an ARP request for the destination IP is broadcast. The buffered packet then waits until an ARP
 * event flushes it or the cleanup task drops it. The packet buffer service calls start, which
 * registers this listener with the controller as a director. preDestroy calls stop, which
 * unregisters it when the bean is destroyed.
 */
package com.beltalio.spear.businesslogic.packetsbuffer.listener;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.ErrorEvent;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.beltalio.spear.businesslogic.flow.classprovider.FlowClassProviderService;
import com.beltalio.spear.businesslogic.packetsbuffer.api.PacketsBufferService;
import com.beltalio.spear.businesslogic.packettransmitter.api.PacketTransmitterService;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.config.SpearConfig;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.Lifecycle;
import org.springframework.stereotype.Component;

@Component
public class PacketsBufferPacketListener implements SequencedPacketListener, Lifecycle {

    @Autowired
    private PacketsBufferService packetsBufferService;

    @Autowired
    private ControllerService controllerService;

    @Autowired
    private PacketTransmitterService packetTransmitterService;

    @Autowired
    private FlowClassProviderService flowClassProviderService;

    @Autowired
    private RoutersRepository routersRepository;

    private boolean running;

    @Override
    public void event(final MessageContext messageContext) {
        // Only packet-ins whose cookie equals the IPv4 table-miss flow class's base cookie plus
        // one are handled; every other packet-in passes through untouched.
        if (messageContext.getPacketIn().getCookie() == flowClassProviderService.getTableMissIPv4FlowClass().baseCookie() + 1){
            // The packet-out is blocked before the protocol checks, so it stays blocked for DHCP
            // and non-IP packets with this cookie as well.
            messageContext.packetOut().block();

            Packet packet = messageContext.decodedPacket();

            if (!packet.has(ProtocolId.DHCP) && packet.has(ProtocolId.ETHERNET) && packet.has(ProtocolId.IP)){
                DataPathId dpid = messageContext.srcEvent().dpid();
                Ethernet ethernet = packet.get(ProtocolId.ETHERNET);
                Ip ip = packet.get(ProtocolId.IP);

                // We don't want to buffer the packets requested from the router itself
                if (!routersRepository.isRouterConnectionTestSource(ip.dstAddr())){
                    // Queued under the Ethernet destination MAC. If an ARP entry is already known,
                    // the buffer sends the packet at once, but the ARP broadcast below still goes
                    // out.
                    packetsBufferService.addAwaitingPacket(ethernet.dstAddr(), dpid, packet);

                    MacAddress senderMacAddress = dpid.getMacAddress();
                    // Broadcast on the packet's VLAN with an undetermined sender IP and a sender
                    // MAC taken from the dpid, asking for the packet's destination IP.
                    packetTransmitterService.sendArpBroadcast(dpid, ethernet.vlanId(), IpAddress.UNDETERMINED_IPv4, senderMacAddress, ip.dstAddr());
                }
            }
        }
    }

    @Override
    public void errorEvent(ErrorEvent errorEvent) { }

    @Override
    public void start() {
        if (! running){
            // The configured altitude sets this listener's position relative to other packet
            // listeners.
            controllerService.addPacketListener(this, PacketListenerRole.DIRECTOR, SpearConfig.getPacketBufferPacketListenerAltitude());
            running = true;
        }
    }

    @Override
    public void stop() {
        if (running){
            controllerService.removePacketListener(this);
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @PreDestroy
    private void preDestroy(){
        stop();
    }
}
