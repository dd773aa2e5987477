package com.beltalio.spear.businesslogic.flow.factory;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.instr.InstructionFactory;
import com.hp.of.lib.instr.InstructionType;
import com.beltalio.spear.config.SpearConfig;

/**
 * Factory for open flow instructions
 */
public class SimpleInstructionFactory {

    /**
     * Fixed at class load, the same way as in SimpleActionFactory.
     */
    private static final ProtocolVersion PV = SpearConfig.getProtocolVersion();

    /**
     * Provide applying actions
     * @param actions actions
     * @return apply actions instruction
     */
    public static Instruction applyActions(Action... actions) {
        // Actions are added to a mutable instruction in the order given, and it is frozen with
        // toImmutable. The casts depend on the factory returning InstrMutableAction for
        // APPLY_ACTIONS. If no actions are passed, the instruction holds none.
        InstrMutableAction instruction = (InstrMutableAction) InstructionFactory
                .createMutableInstruction(PV, InstructionType.APPLY_ACTIONS);
        for (Action action : actions) {
            instruction.addAction(action);
        }
        return (Instruction) instruction.toImmutable();
    }

    /**
     * Provide writing actions
     * @param actions actions
     * @return write actions instruction
     */
    public static Instruction writeActions(Action... actions) {
        // Same steps as applyActions, but with the WRITE_ACTIONS type.
        InstrMutableAction instruction = (InstrMutableAction) InstructionFactory
                .createMutableInstruction(PV, InstructionType.WRITE_ACTIONS);
        for (Action action : actions) {
            instruction.addAction(action);
        }
        return (Instruction) instruction.toImmutable();
    }

    /**
     * Provide goto table instruction
     * @param tableId target table id
     * @return goto table instruction
     */
    public static Instruction gotoTable(TableId tableId) {
        // Needs no mutable step because it carries only the target table id.
        return InstructionFactory.createInstruction(PV, InstructionType.GOTO_TABLE, tableId);
    }
}
