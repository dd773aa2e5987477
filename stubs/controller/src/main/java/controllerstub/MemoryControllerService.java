// Stand-in of the controller host: in-memory ControllerService that plays the connected switches.
package controllerstub;

import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerConfig;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.DataPathEvent;
import com.hp.of.ctl.DataPathListener;
import com.hp.of.ctl.FlowClassRegistrator;
import com.hp.of.ctl.MessageEvent;
import com.hp.of.ctl.MessageListener;
import com.hp.of.ctl.OpenflowEventType;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.PacketOut;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.ctl.prio.FlowClassRegistry;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.ActOutput;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.mp.MBodyMutableFlowStatsRequest;
import com.hp.of.lib.mp.MBodyMutablePortStatsRequest;
import com.hp.of.lib.mp.MBodyPortStats;
import com.hp.of.lib.mp.MBodyTableFeatures;
import com.hp.of.lib.mp.MultipartType;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.MessageFuture;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMultipartReply;
import com.hp.of.lib.msg.OfmMultipartRequest;
import com.hp.of.lib.msg.OfmPacketIn;
import com.hp.of.lib.msg.OfmPacketOut;
import com.hp.of.lib.msg.OpenflowMessage;
import com.hp.of.lib.msg.Port;
import com.hp.of.lib.msg.PortState;
import com.hp.of.lib.msg.TableFeatureProp;
import com.hp.of.lib.msg.TableFeaturePropAction;
import com.hp.of.lib.msg.TableFeaturePropInstr;
import com.hp.of.lib.msg.TableFeaturePropOxm;
import com.hp.of.lib.msg.TableFeaturePropType;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The switches connected to the controller (datapaths with their ports and descriptions), the listeners of the
 * program, the flows each switch holds per table, the packet-outs the program sent and the flow classes.
 * Flow mods take effect at once. Multipart requests (FLOW, PORT_STATS, TABLE_FEATURES) are answered from what the
 * switch holds, later, on the thread "switches", to the message listeners registered for MULTIPART_REPLY; the
 * returned future is done once they were told. Datapath events and packet-ins reach the listeners on the thread
 * that calls addSwitch, removeSwitch or packetIn.
 */
public class MemoryControllerService implements ControllerService {
    private static final ProtocolVersion PV = ProtocolVersion.V_1_3;
    /** Flow tables of every switch (0..253, as Open vSwitch has). */
    private static final int NUM_TABLES = 254;
    private static final long MAX_ENTRIES = 1000000L;
    /** Current speed of every port in kbps (1 Gb/s). */
    private static final long PORT_SPEED = 1000000L;
    private static final List<TableFeatureProp> TABLE_FEATURES = Arrays.asList(
            new TableFeaturePropOxm(TableFeaturePropType.MATCH, EnumSet.allOf(OxmBasicFieldType.class)),
            new TableFeaturePropAction(TableFeaturePropType.APPLY_ACTIONS, EnumSet.allOf(ActionType.class)),
            new TableFeaturePropInstr(TableFeaturePropType.INSTRUCTIONS, EnumSet.allOf(InstructionType.class)));
    private static final MessageFuture DONE = () -> { };

    private final Map<DataPathId, Datapath> datapaths = new ConcurrentSkipListMap<>();
    private final List<DataPathListener> dataPathListeners = new CopyOnWriteArrayList<>();
    private final List<MessageRegistration> messageListeners = new CopyOnWriteArrayList<>();
    private final List<PacketRegistration> packetListeners = new CopyOnWriteArrayList<>();
    private final List<SentPacketOut> packetOuts = new CopyOnWriteArrayList<>();
    private final FlowClassRegistry flowClasses = new FlowClassRegistry();
    private final ControllerConfig config = () -> true;
    private final ExecutorService switches = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "switches");
        thread.setDaemon(true);
        return thread;
    });

    // ---- the network side: what the switches do ------------------------------------------------------------

    /** Connects a switch with these port numbers (empty flow tables) and sends DATAPATH_CONNECTED, then DATAPATH_READY. */
    public DataPathInfo addSwitch(DataPathId dpid, List<Long> ports, String hardwareDescription) {
        Datapath datapath = new Datapath(dpid, ports, hardwareDescription);
        if (datapaths.putIfAbsent(dpid, datapath) != null) {
            throw new IllegalArgumentException("switch " + dpid + " is already connected");
        }
        fire(dpid, OpenflowEventType.DATAPATH_CONNECTED);
        fire(dpid, OpenflowEventType.DATAPATH_READY);
        return datapath;
    }

    /** Disconnects the switch (its flows go with it) and sends DATAPATH_DISCONNECTED. */
    public void removeSwitch(DataPathId dpid) {
        datapath(dpid);
        if (datapaths.remove(dpid) != null) {
            fire(dpid, OpenflowEventType.DATAPATH_DISCONNECTED);
        }
    }

    /**
     * Delivers a packet-in of the Ethernet frame that entered the switch at the port to the packet listeners:
     * the DIRECTORs, then the OBSERVERs, each by altitude from high to low; a listener registered with protocols
     * only gets packets that contain one of them. cookie is the cookie of the flow that sent the packet to the
     * controller, -1 for none. Answers whether a listener blocked the controller's own forwarding of the packet.
     */
    public boolean packetIn(DataPathId dpid, long port, byte[] frame, long cookie) {
        Datapath datapath = datapath(dpid);
        if (!datapath.hasPort(port)) {
            throw new IllegalArgumentException("switch " + dpid + " has no port " + port);
        }
        Packet packet = Codec.decodeEthernet(frame);
        OfmPacketIn packetIn = new OfmPacketIn(PV, BigPortNumber.valueOf(port), cookie);
        datapath.count(port, frame.length, 0);
        Context context = new Context(event(dpid, packetIn), packet, packetIn);
        List<PacketRegistration> registrations = new ArrayList<>(packetListeners);
        registrations.sort(PacketRegistration.ORDER);
        for (PacketRegistration registration : registrations) {
            if (registration.wants(packet)) {
                try {
                    registration.listener.event(context);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        return context.blocked;
    }

    /** The packet-outs the program sent, oldest first. */
    public List<SentPacketOut> getPacketOuts() {
        return new ArrayList<>(packetOuts);
    }

    /** Stops the thread that answers requests. */
    public void shutdown() {
        switches.shutdownNow();
    }

    // ---- ControllerService ---------------------------------------------------------------------------------

    @Override
    public Set<DataPathInfo> getAllDataPathInfo() {
        return new LinkedHashSet<DataPathInfo>(datapaths.values());
    }

    @Override
    public DataPathInfo getDataPathInfo(DataPathId dpid) {
        return datapath(dpid);
    }

    @Override
    public void addDataPathListener(DataPathListener listener) {
        dataPathListeners.add(listener);
    }

    @Override
    public void removeDataPathListener(DataPathListener listener) {
        dataPathListeners.remove(listener);
    }

    @Override
    public void addMessageListener(MessageListener listener, Set<MessageType> types) {
        messageListeners.add(new MessageRegistration(listener, types));
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        messageListeners.removeIf(r -> r.listener == listener);
    }

    @Override
    public void addPacketListener(SequencedPacketListener listener, PacketListenerRole role, int altitude) {
        addPacketListener(listener, role, altitude, null);
    }

    @Override
    public void addPacketListener(SequencedPacketListener listener, PacketListenerRole role, int altitude, Set<ProtocolId> interest) {
        removePacketListener(listener);
        packetListeners.add(new PacketRegistration(listener, role, altitude, interest));
    }

    @Override
    public void removePacketListener(SequencedPacketListener listener) {
        packetListeners.removeIf(r -> r.listener == listener);
    }

    /** PACKET_OUT and MULTIPART_REQUEST (FLOW, PORT_STATS, TABLE_FEATURES); throws for other messages and unknown switches. */
    @Override
    public MessageFuture send(OpenflowMessage msg, DataPathId dpid) throws OpenflowException {
        Datapath datapath = dpid == null ? null : datapaths.get(dpid);
        if (datapath == null) {
            throw new OpenflowException("switch " + dpid + " is not connected");
        }
        switch (msg.getType()) {
            case PACKET_OUT:
                packetOuts.add(new SentPacketOut(dpid, (OfmPacketOut) msg));
                datapath.countOut((OfmPacketOut) msg);
                return DONE;
            case MULTIPART_REQUEST:
                return answer(dpid, datapath.reply((OfmMultipartRequest) msg));
            default:
                throw new OpenflowException(msg.getType() + " is not played by the controller stand-in");
        }
    }

    @Override
    public MessageFuture sendFlowMod(OfmFlowMod flowMod, DataPathId dpid) {
        datapath(dpid).apply(flowMod);
        return DONE;
    }

    /** The flows the switch holds in the table (TableId.ALL: in every table), by table, then by priority from high to low. */
    @Override
    public List<MBodyFlowStats> getFlowStats(DataPathId dpid, TableId tableId) {
        return datapath(dpid).flows(tableId, null);
    }

    @Override
    public FlowClass registerFlowClass(FlowClassRegistrator registrator) {
        return flowClasses.register(registrator);
    }

    @Override
    public FlowClass getFlowClass(String id) {
        return flowClasses.get(id);
    }

    @Override
    public Set<FlowClass> getFlowClasses() {
        return flowClasses.getAll();
    }

    @Override
    public void unregisterFlowClass(FlowClass flowClass, String password) {
        flowClasses.unregister(flowClass, password);
    }

    @Override
    public ControllerConfig getControllerConfig() {
        return config;
    }

    // ---- helpers -------------------------------------------------------------------------------------------

    private Datapath datapath(DataPathId dpid) {
        Datapath datapath = dpid == null ? null : datapaths.get(dpid);
        if (datapath == null) {
            throw new NotFoundException("switch " + dpid + " is not connected");
        }
        return datapath;
    }

    private void fire(DataPathId dpid, OpenflowEventType type) {
        DataPathEvent event = new DataPathEvent() {
            @Override
            public DataPathId dpid() {
                return dpid;
            }

            @Override
            public OpenflowEventType type() {
                return type;
            }
        };
        for (DataPathListener listener : dataPathListeners) {
            try {
                listener.event(event);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private MessageFuture answer(DataPathId dpid, OpenflowMessage reply) {
        CountDownLatch told = new CountDownLatch(1);
        try {
            switches.execute(() -> {
                try {
                    MessageEvent event = event(dpid, reply);
                    for (MessageRegistration registration : messageListeners) {
                        if (registration.types.contains(reply.getType())) {
                            try {
                                registration.listener.event(event);
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } finally {
                    told.countDown();
                }
            });
        } catch (RejectedExecutionException e) {
            told.countDown();
        }
        return told::await;
    }

    private static MessageEvent event(DataPathId dpid, OpenflowMessage msg) {
        return new MessageEvent() {
            @Override
            public DataPathId dpid() {
                return dpid;
            }

            @Override
            public OpenflowMessage msg() {
                return msg;
            }
        };
    }

    /** True when every field of the general match is in the specific one (null and an empty match cover all). */
    private static boolean covers(Match general, Match specific) {
        return general == null || specific.getMatchFields().containsAll(general.getMatchFields());
    }

    /** A packet-out the program sent to a switch. */
    public static final class SentPacketOut {
        private final DataPathId dpid;
        private final OfmPacketOut packetOut;

        SentPacketOut(DataPathId dpid, OfmPacketOut packetOut) {
            this.dpid = dpid;
            this.packetOut = packetOut;
        }

        public DataPathId dpid() {
            return dpid;
        }

        public OfmPacketOut packetOut() {
            return packetOut;
        }
    }

    /** One switch: its description, ports with byte counters, and flow tables. */
    private static final class Datapath implements DataPathInfo {
        private final DataPathId dpid;
        private final List<Port> ports;
        private final String hardwareDescription;
        private final long readyAt = System.currentTimeMillis();
        private final IpAddress remoteAddress;
        /** Port number to {received bytes, sent bytes}; the keys are fixed at construction. */
        private final Map<Long, long[]> counters = new LinkedHashMap<>();
        private final List<FlowEntry> flows = new ArrayList<>();

        Datapath(DataPathId dpid, List<Long> portNumbers, String hardwareDescription) {
            this.dpid = dpid;
            this.hardwareDescription = hardwareDescription;
            List<Port> list = new ArrayList<>();
            for (long number : portNumbers) {
                list.add(new Port(BigPortNumber.valueOf(number), "eth" + number, PORT_SPEED, EnumSet.of(PortState.LIVE)));
                counters.put(number, new long[2]);
            }
            this.ports = Collections.unmodifiableList(list);
            // the switch connects from a loopback address made of the low 24 bits of its dpid
            long id = Long.parseUnsignedLong(dpid.toString().replace(":", ""), 16);
            this.remoteAddress = IpAddress.valueOf(new byte[] {127, (byte) (id >>> 16), (byte) (id >>> 8), (byte) id});
        }

        @Override
        public DataPathId dpid() {
            return dpid;
        }

        @Override
        public ProtocolVersion negotiated() {
            return PV;
        }

        @Override
        public long readyAt() {
            return readyAt;
        }

        @Override
        public List<Port> ports() {
            return ports;
        }

        @Override
        public int numTables() {
            return NUM_TABLES;
        }

        @Override
        public String hardwareDescription() {
            return hardwareDescription;
        }

        @Override
        public String manufacturerDescription() {
            return "controller stand-in";
        }

        @Override
        public IpAddress remoteAddress() {
            return remoteAddress;
        }

        boolean hasPort(long port) {
            return counters.containsKey(port);
        }

        synchronized void count(long port, long received, long sent) {
            long[] counter = counters.get(port);
            if (counter != null) {
                counter[0] += received;
                counter[1] += sent;
            }
        }

        /** Counts the frame as sent on each port an OUTPUT action names (ALL: every port but the in-port). */
        synchronized void countOut(OfmPacketOut packetOut) {
            byte[] data = packetOut.getData();
            long bytes = data == null ? 0 : data.length;
            for (Action action : packetOut.getActions()) {
                if (action instanceof ActOutput) {
                    BigPortNumber port = ((ActOutput) action).getPort();
                    if (Port.ALL.equals(port)) {
                        for (long number : counters.keySet()) {
                            if (packetOut.getInPort() == null || packetOut.getInPort().toLong() != number) {
                                count(number, 0, bytes);
                            }
                        }
                    } else {
                        count(port.toLong(), 0, bytes);
                    }
                }
            }
        }

        /** Applies a flow mod to the flow tables the way a switch does (OpenFlow 1.3). */
        synchronized void apply(OfmFlowMod mod) {
            expire();
            FlowModCommand command = mod.getCommand();
            boolean strict = command == FlowModCommand.MODIFY_STRICT || command == FlowModCommand.DELETE_STRICT;
            switch (command) {
                case ADD:
                    flows.removeIf(f -> f.sameAs(mod));
                    flows.add(new FlowEntry(mod));
                    break;
                case MODIFY:
                case MODIFY_STRICT:
                    flows.replaceAll(f -> f.selectedBy(mod, strict) ? f.withInstructions(mod.getInstructions()) : f);
                    break;
                case DELETE:
                case DELETE_STRICT:
                    flows.removeIf(f -> f.selectedBy(mod, strict));
                    break;
                default:
                    break;
            }
        }

        synchronized List<MBodyFlowStats> flows(TableId tableId, Match match) {
            expire();
            List<MBodyFlowStats> list = new ArrayList<>();
            for (FlowEntry flow : flows) {
                if ((TableId.ALL.equals(tableId) || flow.stats.getTableId().equals(tableId)) && covers(match, flow.stats.getMatch())) {
                    list.add(flow.stats);
                }
            }
            list.sort(Comparator.comparingInt((MBodyFlowStats f) -> f.getTableId().toInt())
                    .thenComparing(Comparator.comparingInt(MBodyFlowStats::getPriority).reversed()));
            return list;
        }

        /** Drops the flows whose hard or idle timeout ran out (no traffic passes, so an idle timeout runs from the install). */
        private void expire() {
            long now = System.currentTimeMillis();
            flows.removeIf(f -> f.expired(now));
        }

        synchronized OpenflowMessage reply(OfmMultipartRequest request) throws OpenflowException {
            MultipartType type = request.getMultipartType();
            if (type == MultipartType.FLOW) {
                MBodyMutableFlowStatsRequest body = (MBodyMutableFlowStatsRequest) request.getBody();
                return new OfmMultipartReply(PV, new MBodyFlowStats.Array(flows(body.getTableId(), body.getMatch())));
            }
            if (type == MultipartType.PORT_STATS) {
                BigPortNumber asked = ((MBodyMutablePortStatsRequest) request.getBody()).getPort();
                List<MBodyPortStats> list = new ArrayList<>();
                for (Map.Entry<Long, long[]> counter : counters.entrySet()) {
                    if (Port.ANY.equals(asked) || asked.toLong() == counter.getKey()) {
                        list.add(new MBodyPortStats(BigPortNumber.valueOf(counter.getKey()), counter.getValue()[0], counter.getValue()[1]));
                    }
                }
                return new OfmMultipartReply(PV, new MBodyPortStats.Array(list));
            }
            if (type == MultipartType.TABLE_FEATURES) {
                List<MBodyTableFeatures> list = new ArrayList<>();
                for (int table = 0; table < NUM_TABLES; table++) {
                    list.add(new MBodyTableFeatures(TableId.valueOf(table), MAX_ENTRIES, TABLE_FEATURES));
                }
                return new OfmMultipartReply(PV, new MBodyTableFeatures.Array(list));
            }
            throw new OpenflowException("multipart " + type + " is not played by the controller stand-in");
        }

        @Override
        public String toString() {
            return dpid + " ports " + counters.keySet() + " \"" + hardwareDescription + "\"";
        }
    }

    /** A flow held by a switch, as its flow stats read back. */
    private static final class FlowEntry {
        private final MBodyFlowStats stats;
        private final long installedAt;

        FlowEntry(OfmFlowMod mod) {
            this(new MBodyFlowStats(mod.getTableId(), mod.getPriority(), mod.getCookie(), mod.getIdleTimeout(),
                    mod.getHardTimeout(), mod.getMatch(), mod.getInstructions()), System.currentTimeMillis());
        }

        private FlowEntry(MBodyFlowStats stats, long installedAt) {
            this.stats = stats;
            this.installedAt = installedAt;
        }

        /** ADD replaces a flow of the same table, priority and match. */
        boolean sameAs(OfmFlowMod mod) {
            return stats.getTableId().equals(mod.getTableId()) && stats.getPriority() == mod.getPriority()
                    && stats.getMatch().equals(mod.getMatch());
        }

        /** MODIFY/DELETE: table (or ALL), cookie under the mask, then the match (strict: same match and priority; else covered). */
        boolean selectedBy(OfmFlowMod mod, boolean strict) {
            if (!TableId.ALL.equals(mod.getTableId()) && !stats.getTableId().equals(mod.getTableId())) {
                return false;
            }
            if ((stats.getCookie() & mod.getCookieMask()) != (mod.getCookie() & mod.getCookieMask())) {
                return false;
            }
            return strict ? stats.getPriority() == mod.getPriority() && stats.getMatch().equals(mod.getMatch())
                    : covers(mod.getMatch(), stats.getMatch());
        }

        /** MODIFY changes the instructions only. */
        FlowEntry withInstructions(List<Instruction> instructions) {
            return new FlowEntry(new MBodyFlowStats(stats.getTableId(), stats.getPriority(), stats.getCookie(),
                    stats.getIdleTimeout(), stats.getHardTimeout(), stats.getMatch(), instructions), installedAt);
        }

        boolean expired(long now) {
            return stats.getHardTimeout() > 0 && now >= installedAt + stats.getHardTimeout() * 1000L
                    || stats.getIdleTimeout() > 0 && now >= installedAt + stats.getIdleTimeout() * 1000L;
        }
    }

    private static final class MessageRegistration {
        private final MessageListener listener;
        private final Set<MessageType> types;

        MessageRegistration(MessageListener listener, Set<MessageType> types) {
            this.listener = listener;
            this.types = new HashSet<>(types);
        }
    }

    private static final class PacketRegistration {
        /** DIRECTORs before OBSERVERs, then higher altitude first. */
        static final Comparator<PacketRegistration> ORDER = Comparator.comparing((PacketRegistration r) -> r.role)
                .thenComparing(Comparator.comparingInt((PacketRegistration r) -> r.altitude).reversed());

        private final SequencedPacketListener listener;
        private final PacketListenerRole role;
        private final int altitude;
        private final Set<ProtocolId> interest;

        PacketRegistration(SequencedPacketListener listener, PacketListenerRole role, int altitude, Set<ProtocolId> interest) {
            this.listener = listener;
            this.role = role;
            this.altitude = altitude;
            this.interest = interest == null ? null : new HashSet<>(interest);
        }

        boolean wants(Packet packet) {
            if (interest == null) {
                return true;
            }
            for (ProtocolId id : interest) {
                if (packet.has(id)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** One packet-in; the listeners may keep it and read it after event() returned. */
    private static final class Context implements MessageContext, PacketOut {
        private final MessageEvent srcEvent;
        private final Packet packet;
        private final OfmPacketIn packetIn;
        private volatile boolean blocked;

        Context(MessageEvent srcEvent, Packet packet, OfmPacketIn packetIn) {
            this.srcEvent = srcEvent;
            this.packet = packet;
            this.packetIn = packetIn;
        }

        @Override
        public MessageEvent srcEvent() {
            return srcEvent;
        }

        @Override
        public Packet decodedPacket() {
            return packet;
        }

        @Override
        public OfmPacketIn getPacketIn() {
            return packetIn;
        }

        @Override
        public PacketOut packetOut() {
            return this;
        }

        @Override
        public void block() {
            blocked = true;
        }
    }
}
