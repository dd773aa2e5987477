// Stand-in of the controller SDK type Action, written from the program's calls.
package com.hp.of.lib.instr;

import java.util.Arrays;
import java.util.Objects;

/** An immutable action; equal by class, type and content. */
public abstract class Action {
    private final ActionType type;

    Action(ActionType type) {
        this.type = type;
    }

    public ActionType getActionType() {
        return type;
    }

    /** The values that make up the action besides its type. */
    abstract Object[] content();

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Arrays.equals(content(), ((Action) o).content());
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, Arrays.hashCode(content()));
    }

    @Override
    public String toString() {
        return type + Arrays.toString(content());
    }
}
