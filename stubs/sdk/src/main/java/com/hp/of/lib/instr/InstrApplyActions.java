// Stand-in of the controller SDK type InstrApplyActions, written from the program's calls.
package com.hp.of.lib.instr;

import java.util.List;

/** Immutable APPLY_ACTIONS instruction. */
public class InstrApplyActions extends InstrAction {
    InstrApplyActions(List<Action> actions) {
        super(InstructionType.APPLY_ACTIONS, actions);
    }
}
