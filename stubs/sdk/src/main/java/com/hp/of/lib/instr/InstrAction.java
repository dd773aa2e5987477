// Stand-in of the controller SDK's common supertype of the instructions that carry actions (not named by the program).
package com.hp.of.lib.instr;

import java.util.Collections;
import java.util.List;

public abstract class InstrAction extends Instruction {
    final List<Action> actions;

    InstrAction(InstructionType type, List<Action> actions) {
        super(type);
        this.actions = actions;
    }

    /** The actions in the order they were added. */
    public List<Action> getActionList() {
        return Collections.unmodifiableList(actions);
    }

    @Override
    Object[] content() {
        return actions.toArray();
    }
}
