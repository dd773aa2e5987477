// Stand-in of the controller SDK type OfmPacketOut, written from the program's calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.instr.Action;
import com.hp.util.ip.BigPortNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable packet-out (made by OfmMutablePacketOut.toImmutable()). Defaults: NO_BUFFER, no in-port, no data. */
public class OfmPacketOut extends OpenflowMessage {
    BigPortNumber inPort;
    BufferId bufferId = BufferId.NO_BUFFER;
    byte[] data;
    final List<Action> actions;

    OfmPacketOut(ProtocolVersion pv) {
        super(pv, MessageType.PACKET_OUT);
        actions = new ArrayList<>();
    }

    OfmPacketOut(OfmPacketOut p) {
        super(p.getVersion(), MessageType.PACKET_OUT);
        xid = p.xid;
        inPort = p.inPort;
        bufferId = p.bufferId;
        data = p.data == null ? null : p.data.clone();
        actions = Collections.unmodifiableList(new ArrayList<>(p.actions));
    }

    public BigPortNumber getInPort() {
        return inPort;
    }

    /** The frame to send, or null. */
    public byte[] getData() {
        return data == null ? null : data.clone();
    }

    public List<Action> getActions() {
        return Collections.unmodifiableList(actions);
    }

    @Override
    public String toString() {
        return "PACKET_OUT in=" + inPort + " buffer=" + bufferId + " bytes=" + (data == null ? 0 : data.length) + " " + actions;
    }
}
