/*
 * Static helpers that build OpenFlow instructions with the configured protocol version.
 * Apply-actions and write-actions instructions are built as a mutable instruction, filled with the
 * given actions in argument order and then frozen. A goto-table instruction is created directly
 * from its table id.
 */
package com.beltalio.spear.flow.factory;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.instr.InstructionFactory;
import com.hp.of.lib.instr.InstructionType;
import com.beltalio.spear.config.SpearConfig;

public class SimpleInstructionFactory {

    private static final ProtocolVersion PV = SpearConfig.getProtocolVersion();

    /**
     * With no arguments the loop is skipped and an instruction with an empty action list is
     * returned.
     */
    public static Instruction applyActions(Action... actions) {
        InstrMutableAction instruction = InstructionFactory.createMutableInstruction(PV, InstructionType.APPLY_ACTIONS);
        for (Action action : actions) {
            instruction.addAction(action);
        }
        // toImmutable returns a general type, so the result is cast to Instruction before
        // returning.
        return (Instruction) instruction.toImmutable();
    }

    public static Instruction writeActions(Action... actions) {
        InstrMutableAction instruction = InstructionFactory.createMutableInstruction(PV, InstructionType.WRITE_ACTIONS);
        for (Action action : actions) {
            instruction.addAction(action);
        }
        return (Instruction) instruction.toImmutable();
    }

    public static Instruction gotoTable(TableId tableId) {
        return InstructionFactory.createInstruction(PV, InstructionType.GOTO_TABLE, tableId);
    }

}
