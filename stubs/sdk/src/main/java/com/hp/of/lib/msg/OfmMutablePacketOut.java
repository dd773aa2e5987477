// Stand-in of the controller SDK type OfmMutablePacketOut, written from the program's calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.instr.Action;
import com.hp.util.ip.BigPortNumber;

/** A packet-out under construction; setters chain. */
public class OfmMutablePacketOut extends OfmPacketOut {
    OfmMutablePacketOut(ProtocolVersion pv) {
        super(pv);
    }

    public OfmMutablePacketOut inPort(BigPortNumber inPort) {
        this.inPort = inPort;
        return this;
    }

    public OfmMutablePacketOut bufferId(BufferId bufferId) {
        this.bufferId = bufferId;
        return this;
    }

    public OfmMutablePacketOut data(byte[] data) {
        this.data = data.clone();
        return this;
    }

    public OfmMutablePacketOut addAction(Action action) {
        actions.add(action);
        return this;
    }

    /** An OfmPacketOut copy of the current state. */
    public OpenflowMessage toImmutable() {
        return new OfmPacketOut(this);
    }
}
