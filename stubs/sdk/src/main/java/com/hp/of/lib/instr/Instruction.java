// Stand-in of the controller SDK type Instruction, written from the program's calls.
package com.hp.of.lib.instr;

import java.util.Arrays;
import java.util.Objects;

/** An instruction; equal by class, type and content. */
public abstract class Instruction {
    private final InstructionType type;

    Instruction(InstructionType type) {
        this.type = type;
    }

    public InstructionType getInstructionType() {
        return type;
    }

    /** The values that make up the instruction besides its type. */
    abstract Object[] content();

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && type == ((Instruction) o).type
                && Arrays.equals(content(), ((Instruction) o).content());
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
