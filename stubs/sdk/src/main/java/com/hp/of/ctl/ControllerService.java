// Stand-in of the controller SDK type ControllerService, written from the program's calls.
package com.hp.of.ctl;

import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.msg.MessageFuture;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OpenflowMessage;
import com.hp.util.pkt.ProtocolId;

import java.util.List;
import java.util.Set;

/** Host service; getDataPathInfo and sendFlowMod throw com.hp.api.NotFoundException for an unknown switch. */
public interface ControllerService {
    Set<DataPathInfo> getAllDataPathInfo();
    DataPathInfo getDataPathInfo(DataPathId dpid);
    void addDataPathListener(DataPathListener listener);
    void removeDataPathListener(DataPathListener listener);
    void addMessageListener(MessageListener listener, Set<MessageType> types);
    void removeMessageListener(MessageListener listener);
    void addPacketListener(SequencedPacketListener listener, PacketListenerRole role, int altitude);
    void addPacketListener(SequencedPacketListener listener, PacketListenerRole role, int altitude, Set<ProtocolId> interest);
    void removePacketListener(SequencedPacketListener listener);
    MessageFuture send(OpenflowMessage msg, DataPathId dpid) throws OpenflowException;
    MessageFuture sendFlowMod(OfmFlowMod flowMod, DataPathId dpid) throws OpenflowException;
    List<MBodyFlowStats> getFlowStats(DataPathId dpid, TableId tableId);
    /** Called by FlowClassRegistrator.register; a host keeps a com.hp.of.ctl.prio.FlowClassRegistry and returns its register(registrator). */
    FlowClass registerFlowClass(FlowClassRegistrator registrator);
    FlowClass getFlowClass(String id);
    Set<FlowClass> getFlowClasses();
    void unregisterFlowClass(FlowClass flowClass, String password);
    ControllerConfig getControllerConfig();
}
