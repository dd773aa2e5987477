// Stand-in of the controller SDK's immutable WRITE_ACTIONS instruction (made by InstrMutableAction.toImmutable()).
package com.hp.of.lib.instr;

import java.util.List;

public class InstrWriteActions extends InstrAction {
    InstrWriteActions(List<Action> actions) {
        super(InstructionType.WRITE_ACTIONS, actions);
    }
}
