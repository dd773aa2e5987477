// Stand-in of the controller SDK type InstructionFactory, written from the program's calls.
package com.hp.of.lib.instr;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.TableId;

public final class InstructionFactory {
    private InstructionFactory() {
    }

    /** APPLY_ACTIONS or WRITE_ACTIONS, empty. */
    public static InstrMutableAction createMutableInstruction(ProtocolVersion pv, InstructionType type) {
        if (type != InstructionType.APPLY_ACTIONS && type != InstructionType.WRITE_ACTIONS) {
            throw new IllegalArgumentException("Not an action instruction: " + type);
        }
        return new InstrMutableAction(type);
    }

    /** GOTO_TABLE to the given table. */
    public static Instruction createInstruction(ProtocolVersion pv, InstructionType type, TableId tableId) {
        if (type != InstructionType.GOTO_TABLE) {
            throw new IllegalArgumentException("Not a table instruction: " + type);
        }
        return new InstrGotoTable(tableId);
    }
}
