/*
 * Observes packet-ins that reached the table-miss flow class and queues them until their
 * destination is resolved. Matching packets that are not DHCP and carry both Ethernet and IP
 * layers go to PacketsBufferService keyed by Ethernet destination. An ARP broadcast from the
 * switch then asks for the IP destination. It registers as an OBSERVER at the configured altitude
 * on start and unregisters on stop or bean destruction.
 */
package com.beltalio.spear.packetsbuffer.listener;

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
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.flow.api.FlowClassProviderService;
import com.beltalio.spear.packetsbuffer.api.PacketsBufferService;
import com.beltalio.spear.packettransmitter.api.PacketTransmitterService;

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

    private boolean running;

    @Override
    public void event(MessageContext messageContext) {
        // process only packets whose cookie is the table-miss flow class base cookie + 1
        if (messageContext.getPacketIn().getCookie()
                == flowClassProviderService.getTableMissFlowClass().baseCookie() + 1) {
            // Decoding happens only after the cookie check, so other packet-ins cost nothing
            // further.
            Packet packet = messageContext.decodedPacket();

            // DHCP packets are left alone; non-IP traffic such as plain ARP also falls through.
            if (!packet.has(ProtocolId.DHCP)) {
                if (packet.has(ProtocolId.ETHERNET) && packet.has(ProtocolId.IP)) {
                    DataPathId dpid = messageContext.srcEvent().dpid();
                    Ethernet ethernet = (Ethernet) packet.get(ProtocolId.ETHERNET);
                    Ip ip = (Ip) packet.get(ProtocolId.IP);

                    // This may send the packet immediately if an ARP entry already exists. The ARP
                    // broadcast below is sent in either case.
                    packetsBufferService.addAwaitingPacket(ethernet.dstAddr(), dpid, packet);

                    controllerService.getDataPathInfo(dpid).remoteAddress();

                    // The ARP request's sender MAC is derived from the switch's datapath ID, and
                    // its sender IP is left undetermined.
                    MacAddress senderMacAddress = dpid.getMacAddress();
                    // The request stays on the packet's VLAN and targets its IP destination. A
                    // reply raises the ARP event that flushes the queue.
                    packetTransmitterService.sendArpBroadcast(
                            dpid, ethernet.vlanId(), IpAddress.UNDETERMINED_IPv4, senderMacAddress, ip.dstAddr());
                }
            }

        }
    }

    /**
     * Error events reaching this listener are ignored.
     */
    @Override
    public void errorEvent(ErrorEvent errorEvent) {

    }

    @Override
    public void start() {
        if (!running) {
            // OBSERVER role means the listener only sees packets and does not claim or alter their
            // handling.
            controllerService.addPacketListener(this, PacketListenerRole.OBSERVER,
                    SpearConfig.getPacketBufferPacketListenerAltitude());
            running = true;
        }
    }

    @Override
    public void stop() {
        if (running) {
            controllerService.removePacketListener(this);
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @PreDestroy
    private void preDestroy() {
        stop();
    }
}
