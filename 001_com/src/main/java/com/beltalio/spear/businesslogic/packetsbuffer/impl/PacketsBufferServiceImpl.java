/*
 * Buffers packets by destination MAC address until the switch has an ARP entry for that address,
 * then sends each one to its switch as an OpenFlow 1.3 packet-out. PacketsBufferPacketListener
 * feeds packets in through addAwaitingPacket, PacketsBufferArpEventListener flushes a whole
 * address through sendAwaitingPackets, and a scheduled task calls removeOutdatedAwaitingPackets to
 * drop stale packets. Every access to the map is made while holding the map's own monitor, so
 * these callers are serialized against each other. start clears the buffer and registers the
 * packet listener with the controller; stop unregisters it.
 */
package com.beltalio.spear.businesslogic.packetsbuffer.impl;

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
import com.beltalio.spear.businesslogic.arp.api.ArpService;
import com.beltalio.spear.businesslogic.arp.model.ArpEntry;
import com.beltalio.spear.businesslogic.flow.factory.SimpleActionFactory;
import com.beltalio.spear.businesslogic.packetsbuffer.api.PacketsBufferService;
import com.beltalio.spear.businesslogic.packetsbuffer.listener.PacketsBufferArpEventListener;
import com.beltalio.spear.businesslogic.packetsbuffer.listener.PacketsBufferPacketListener;
import com.beltalio.spear.businesslogic.packetsbuffer.model.AwaitingPacket;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;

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
    private DatabaseLogger databaseLogger;

    @Autowired
    private PacketsBufferArpEventListener packetsBufferArpEventListener;

    @Autowired
    private PacketsBufferPacketListener packetsBufferPacketListener;

    @Autowired
    private ArpService arpService;

    /**
     * Queues keyed by destination MAC. An empty list can remain under a key when addAwaitingPacket
     * sends at once; the next cleanup pass removes it.
     */
    private final HashMap<MacAddress, List<AwaitingPacket>> awaitingPackets = new HashMap<>();
    /**
     * Set only after the packet listener starts without error, so a failed start can be retried by
     * calling start again.
     */
    private boolean running = false;

    /**
     * Returns the live queue, or a fresh empty list when none exists, so callers can iterate
     * without a null check; its only caller already holds the map's lock.
     */
    private List<AwaitingPacket> getAwaitingPackets(final MacAddress macAddress){
        List<AwaitingPacket> packets = awaitingPackets.get(macAddress);

        return (packets == null) ? new ArrayList<>() : packets;
    }

    /**
     * Java monitors are reentrant, so taking the lock here while sendAwaitingPackets already holds
     * it does not block.
     */
    private void removeQueue(final MacAddress macAddress){
        synchronized (awaitingPackets){
            awaitingPackets.remove(macAddress);
        }
    }

    @Override
    public void removeOutdatedAwaitingPackets() {
        synchronized (awaitingPackets){
            // One timestamp for the whole pass, so every packet is aged against the same instant.
            Date currentDate = new Date();

            Iterator<Map.Entry<MacAddress, List<AwaitingPacket>>> entryIterator = awaitingPackets.entrySet().iterator();

            while (entryIterator.hasNext()){
                Map.Entry<MacAddress, List<AwaitingPacket>> entries = entryIterator.next();
                Iterator<AwaitingPacket> iterator = entries.getValue().iterator();

                while (iterator.hasNext()){
                    AwaitingPacket awaitingPacket = iterator.next();

                    // Integer division truncates: an age of 5999 ms gives 5 and the packet stays;
                    // at 6000 ms it gives 6 and the packet is removed.
                    long secondsBetween = (currentDate.getTime() - awaitingPacket.getDate().getTime()) / 1000;

                    if (secondsBetween > 5){
                        // Removing through the iterators lets the list and the map be changed
                        // while they are being walked.
                        iterator.remove();
                    }
                }

                // This also removes queues that addAwaitingPacket created but left empty because
                // it sent the packet directly.
                if (entries.getValue().isEmpty()){
                    entryIterator.remove();
                }
            }
        }
    }

    @Override
    public void addAwaitingPacket(final MacAddress destinationAddress, final DataPathId dpid, final Packet packet) {
        synchronized (awaitingPackets){
            List<AwaitingPacket> packets = awaitingPackets.get(destinationAddress);

            if (packets == null){
                packets = new ArrayList<>();
                awaitingPackets.put(destinationAddress, packets);
            }

            AwaitingPacket awaitingPacket = new AwaitingPacket(dpid, packet);

            // If the switch already knows the destination, the packet is sent immediately instead
            // of queued. The send happens under the lock, so other buffer calls wait for it.
            if (arpService.get(dpid, destinationAddress) != null){
                sendAwaitingPacket(awaitingPacket);
            } else {
                packets.add(awaitingPacket);
            }
        }
    }

    @Override
    public void sendAwaitingPackets(final MacAddress macAddress) {
        synchronized (awaitingPackets){
            // Iterates the live list; the queue is dropped only after the loop, so the list isn't
            // modified during iteration.
            for(AwaitingPacket awaitingPacket : getAwaitingPackets(macAddress)){
                sendAwaitingPacket(awaitingPacket);
            }

            removeQueue(macAddress);
        }
    }

    @Override
    public void sendAwaitingPacket(final AwaitingPacket awaitingPacket) {
        Packet packet = awaitingPacket.getPacket();

        // The full encoded packet travels in the message and the buffer id is NO_BUFFER, so the
        // switch forwards this data rather than a copy of its own.
        OfmMutablePacketOut pktOut = (OfmMutablePacketOut) MessageFactory.create(ProtocolVersion.V_1_3, MessageType.PACKET_OUT);
        MessageFactory.assignXid(pktOut);

        pktOut.inPort(Port.CONTROLLER);

        pktOut.data(Codec.encode(packet));

        // The shown listener buffers only packets with an Ethernet layer, so a header is present
        // here.
        Ethernet ethernet = packet.get(ProtocolId.ETHERNET);
        ArpEntry arpEntry = arpService.get(awaitingPacket.getDpid(), ethernet.dstAddr());
        Action output;

        // With a known entry the packet goes straight out of that port. Otherwise, for example
        // when this packet's switch has no entry for the address, output to TABLE makes the switch
        // run it through its flow tables.
        if (arpEntry != null){
            output = SimpleActionFactory.portOutput(arpEntry.getPort());
        } else {
            output = ActionFactory.createAction(ProtocolVersion.V_1_3, ActionType.OUTPUT, Port.TABLE);
        }

        pktOut.bufferId(BufferId.NO_BUFFER).addAction(output);

        OfmPacketOut opo = (OfmPacketOut) pktOut.toImmutable();
        try {
            MessageFuture messageFuture = controllerService.send(opo, awaitingPacket.getDpid());
            // Blocks on the returned future, so each send finishes before the next one starts and
            // before the lock is released.
            messageFuture.await();
        } catch (OpenflowException e){
            databaseLogger.error("Unable to send awaiting packet: " + e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            databaseLogger.error("Interrupted while sending awaiting packet: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        synchronized (awaitingPackets){
            return "PacketsBufferServiceImpl{" +
                    "awaitingPackets=" + awaitingPackets +
                    '}';
        }
    }

    @Override
    public void start() {
        // Leftover packets are cleared before the listener is registered. If registration throws,
        // the error is logged and running stays false.
        if (! running) {
            synchronized (awaitingPackets){
                awaitingPackets.clear();
            }

            try {
                packetsBufferPacketListener.start();
                running = true;
            } catch (Exception e){
                databaseLogger.error("Unable to start packets buffer listener: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stop() {
        if (running){
            // Queued packets are kept here; the next start clears them.
            packetsBufferPacketListener.stop();

            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
