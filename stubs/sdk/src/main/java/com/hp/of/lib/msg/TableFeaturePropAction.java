// Stand-in of the controller SDK type TableFeaturePropAction, written from the program's calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.instr.ActionType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Property of type APPLY_ACTIONS. */
public class TableFeaturePropAction extends TableFeatureProp {
    public TableFeaturePropAction(TableFeaturePropType type, Set<ActionType> supported) {
        super(type, Collections.unmodifiableSet(new HashSet<>(supported)));
    }

    @SuppressWarnings("unchecked")
    public Set<ActionType> getSupportedActions() {
        return (Set<ActionType>) supported;
    }
}
