// Stand-in of the controller SDK type OfmFlowMod, written from the program's calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable flow-mod (made by OfmMutableFlowMod.toImmutable()). Defaults: table 0, OpenFlow default priority 0x8000,
 *  cookie, mask and timeouts 0, empty match, no instructions. */
public class OfmFlowMod extends OpenflowMessage {
    final FlowModCommand command;
    TableId tableId = TableId.valueOf(0);
    int priority = 0x8000;
    long cookie;
    long cookieMask;
    int idleTimeout;
    int hardTimeout;
    Match match;
    final List<Instruction> instructions;

    OfmFlowMod(ProtocolVersion pv, FlowModCommand command) {
        super(pv, MessageType.FLOW_MOD);
        this.command = command;
        this.match = MatchFactory.createMatch(pv).toImmutable();
        this.instructions = new ArrayList<>();
    }

    OfmFlowMod(OfmFlowMod m) {
        super(m.getVersion(), MessageType.FLOW_MOD);
        xid = m.xid;
        command = m.command;
        tableId = m.tableId;
        priority = m.priority;
        cookie = m.cookie;
        cookieMask = m.cookieMask;
        idleTimeout = m.idleTimeout;
        hardTimeout = m.hardTimeout;
        match = m.match;
        instructions = Collections.unmodifiableList(new ArrayList<>(m.instructions));
    }

    public FlowModCommand getCommand() {
        return command;
    }

    public TableId getTableId() {
        return tableId;
    }

    public int getPriority() {
        return priority;
    }

    public long getCookie() {
        return cookie;
    }

    public long getCookieMask() {
        return cookieMask;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public int getHardTimeout() {
        return hardTimeout;
    }

    public Match getMatch() {
        return match;
    }

    /** In add order. */
    public List<Instruction> getInstructions() {
        return Collections.unmodifiableList(instructions);
    }

    @Override
    public String toString() {
        return "FLOW_MOD " + command + " table=" + tableId + " priority=" + priority + " cookie=0x" + Long.toHexString(cookie)
                + "/0x" + Long.toHexString(cookieMask) + " idle=" + idleTimeout + " hard=" + hardTimeout + " " + match
                + " " + instructions;
    }
}
