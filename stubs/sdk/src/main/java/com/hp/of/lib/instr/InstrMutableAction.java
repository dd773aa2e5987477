// Stand-in of the controller SDK type InstrMutableAction, written from the program's calls.
package com.hp.of.lib.instr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An APPLY_ACTIONS or WRITE_ACTIONS instruction under construction. */
public class InstrMutableAction extends InstrAction {
    InstrMutableAction(InstructionType type) {
        super(type, new ArrayList<>());
    }

    public InstrMutableAction addAction(Action action) {
        actions.add(action);
        return this;
    }

    /** An InstrApplyActions or InstrWriteActions holding the actions added so far. */
    public Instruction toImmutable() {
        List<Action> copy = Collections.unmodifiableList(new ArrayList<>(actions));
        return getInstructionType() == InstructionType.APPLY_ACTIONS ? new InstrApplyActions(copy) : new InstrWriteActions(copy);
    }
}
