// Stand-in of the controller SDK type TableFeaturePropInstr, written from the program's calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.instr.InstructionType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Property of type INSTRUCTIONS. */
public class TableFeaturePropInstr extends TableFeatureProp {
    public TableFeaturePropInstr(TableFeaturePropType type, Set<InstructionType> supported) {
        super(type, Collections.unmodifiableSet(new HashSet<>(supported)));
    }

    @SuppressWarnings("unchecked")
    public Set<InstructionType> getSupportedInstructions() {
        return (Set<InstructionType>) supported;
    }
}
