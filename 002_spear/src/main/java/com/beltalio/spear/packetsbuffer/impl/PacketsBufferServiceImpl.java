/*
 * Holds packets back until the switch knows where their destination MAC lives, then emits them as
 * OpenFlow 1.3 packet-outs. addAwaitingPacket sends at once if ArpService already has an entry for
 * the switch and MAC; otherwise it queues the packet under the destination MAC. The ARP listener
 * later calls sendAwaitingPackets to flush and drop that MAC's queue, and
 * removeOutdatedAwaitingPackets prunes packets older than about five seconds. Every access to the
 * shared map is synchronized on the map itself. start clears the map and starts both listeners;
 * stop stops them.
 */
package com.beltalio.spear.packetsbuffer.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageFuture;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmMutablePacketOut;
import com.hp.of.lib.msg.OfmPacketOut;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.beltalio.spear.app.api.Logger;
import com.beltalio.spear.arp.api.ArpService;
import com.beltalio.spear.arp.model.ArpEntry;
import com.beltalio.spear.flow.factory.SimpleActionFactory;
import com.beltalio.spear.packetsbuffer.api.PacketsBufferService;
import com.beltalio.spear.packetsbuffer.listener.PacketsBufferArpListener;
import com.beltalio.spear.packetsbuffer.listener.PacketsBufferPacketListener;
import com.beltalio.spear.packetsbuffer.model.AwaitingPacket;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PacketsBufferServiceImpl implements PacketsBufferService {
    @Autowired
    private ControllerService controllerService;
    @Autowired
    private Logger logger;
    @Autowired
    private PacketsBufferArpListener packetsBufferArpListener;
    @Autowired
    private PacketsBufferPacketListener packetsBufferPacketListener;
    @Autowired
    private ArpService arpService;

    /**
     * Queues are keyed by destination MAC only, not by switch, so one flush sends packets that
     * were queued from every switch for that MAC. Lists are created on first use, and emptied
     * lists are removed by pruning and flushing.
     */
    private final HashMap<MacAddress, List<AwaitingPacket>> awaitingPackets = new HashMap<>();
    /**
     * Lets start and stop act only on a real state change, so repeated calls do nothing.
     */
    private boolean running = false;

    /**
     * A missing queue yields a new empty list that is not stored. This method takes no lock
     * itself, so callers must already hold the map's monitor.
     */
    private List<AwaitingPacket> getAwaitingPackets(MacAddress macAddress) {
        List<AwaitingPacket> packets = awaitingPackets.get(macAddress);
        return packets == null ? new ArrayList<AwaitingPacket>() : packets;
    }

    private void removeQueue(MacAddress macAddress) {
        // Java monitors are reentrant, so this nested lock is harmless when sendAwaitingPackets
        // already holds it.
        synchronized (awaitingPackets) {
            awaitingPackets.remove(macAddress);
        }
    }

    @Override
    public void removeOutdatedAwaitingPackets() {
        synchronized (awaitingPackets) {
            Date currentDate = new Date();
            Iterator<Map.Entry<MacAddress, List<AwaitingPacket>>> entryIterator =
                    awaitingPackets.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<MacAddress, List<AwaitingPacket>> entries = entryIterator.next();
                Iterator<AwaitingPacket> iterator = entries.getValue().iterator();
                while (iterator.hasNext()) {
                    AwaitingPacket awaitingPacket = iterator.next();
                    // Integer division truncates the age. A packet queued 5.9 s ago gives 5 and
                    // stays; one queued 6.0 s ago gives 6 and is removed.
                    long secondsBetween = (currentDate.getTime() - awaitingPacket.getDate().getTime()) / 1000;
                    if (secondsBetween > 5) {
                        iterator.remove();
                    }
                }
                // Dropping emptied lists keeps the map from accumulating keys for MACs that never
                // resolved.
                if (entries.getValue().isEmpty()) {
                    entryIterator.remove();
                }
            }
        }
    }

    @Override
    public void addAwaitingPacket(MacAddress destinationAddress, DataPathId dpid, Packet packet) {
        synchronized (awaitingPackets) {
            // if we already have such ARP-Cache entry, there is no need to send ARPs
            // we can send packet directly
            AwaitingPacket awaitingPacket = new AwaitingPacket(dpid, packet);
            // The send happens while the map lock is held, and it blocks on the message future.
            // Other queue operations therefore wait until the switch send completes.
            if (arpService.get(dpid, destinationAddress) != null) {
                sendAwaitingPacket(awaitingPacket);
            } else {
                List<AwaitingPacket> packets = awaitingPackets.get(destinationAddress);
                if (packets == null) {
                    packets = new ArrayList<>();
                    awaitingPackets.put(destinationAddress, packets);
                }
                packets.add(awaitingPacket);
            }
        }
    }

    @Override
    public void sendAwaitingPackets(MacAddress macAddress) {
        synchronized (awaitingPackets) {
            // Every queued packet is sent first and the whole queue is removed afterwards. An
            // unknown MAC iterates an empty list and removes nothing.
            for (AwaitingPacket awaitingPacket : getAwaitingPackets(macAddress)) {
                sendAwaitingPacket(awaitingPacket);
            }
            removeQueue(macAddress);
        }
    }

    @Override
    public void sendAwaitingPacket(AwaitingPacket awaitingPacket) {
        Packet packet = awaitingPacket.getPacket();
        OfmMutablePacketOut pktOut = (OfmMutablePacketOut)
                MessageFactory.create(ProtocolVersion.V_1_3, MessageType.PACKET_OUT);
        MessageFactory.assignXid(pktOut);

        // The packet comes from the controller, and NO_BUFFER is set below, so the full encoded
        // packet must travel in the message data.
        pktOut.inPort(Port.CONTROLLER);
        pktOut.data(Codec.encode(packet));

        Ethernet ethernet = (Ethernet) awaitingPacket.getPacket().get(ProtocolId.ETHERNET);
        // The port is looked up again from the packet's own Ethernet destination. With no entry,
        // for example on a flush, output goes to Port.TABLE and the switch's flow table decides.
        ArpEntry arpEntry = arpService.get(awaitingPacket.getDpid(), ethernet.dstAddr());

        Action output;
        if (arpEntry != null) {
            output = SimpleActionFactory.portOutput(arpEntry.getPort());
        } else {
            output = ActionFactory.createAction(ProtocolVersion.V_1_3, ActionType.OUTPUT, Port.TABLE);
        }

        pktOut.bufferId(BufferId.NO_BUFFER).addAction(output);
        OfmPacketOut opo = (OfmPacketOut) pktOut.toImmutable();
        try {
            MessageFuture messageFuture = controllerService.send(opo, awaitingPacket.getDpid());
            // This blocks until the switch send resolves. A failure is logged, and the packet is
            // not requeued.
            messageFuture.await();
        } catch (OpenflowException e) {
            logger.error("Unable to send awaiting packet: " + e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        synchronized (awaitingPackets) {
            return "PacketsBufferServiceImpl{" + "awaitingPackets=" + awaitingPackets + '}';
        }
    }

    @Override
    public void start() {
        if (!running) {
            synchronized (awaitingPackets) {
                // Packets left from an earlier run are discarded before the listeners begin
                // feeding new ones.
                awaitingPackets.clear();
            }
            packetsBufferArpListener.start();
            packetsBufferPacketListener.start();
            running = true;
        }
    }

    @Override
    public void stop() {
        if (running) {
            packetsBufferArpListener.stop();
            packetsBufferPacketListener.stop();
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
