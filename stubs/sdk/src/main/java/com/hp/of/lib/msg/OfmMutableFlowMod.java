// Stand-in of the controller SDK type OfmMutableFlowMod, written from the program's calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;

/** A flow-mod under construction; setters chain. */
public class OfmMutableFlowMod extends OfmFlowMod {
    OfmMutableFlowMod(ProtocolVersion pv, FlowModCommand command) {
        super(pv, command);
    }

    public OfmMutableFlowMod tableId(TableId tableId) {
        this.tableId = tableId;
        return this;
    }

    public OfmMutableFlowMod priority(long priority) {
        this.priority = (int) priority;
        return this;
    }

    public OfmMutableFlowMod cookie(long cookie) {
        this.cookie = cookie;
        return this;
    }

    public OfmMutableFlowMod cookieMask(long cookieMask) {
        this.cookieMask = cookieMask;
        return this;
    }

    public OfmMutableFlowMod hardTimeout(int hardTimeout) {
        this.hardTimeout = hardTimeout;
        return this;
    }

    public OfmMutableFlowMod idleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
        return this;
    }

    public OfmMutableFlowMod match(Match match) {
        this.match = match;
        return this;
    }

    public OfmMutableFlowMod addInstruction(Instruction instruction) {
        instructions.add(instruction);
        return this;
    }

    /** An OfmFlowMod copy of the current state. */
    public OpenflowMessage toImmutable() {
        return new OfmFlowMod(this);
    }
}
