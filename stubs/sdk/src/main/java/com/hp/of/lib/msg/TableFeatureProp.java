// Stand-in of the controller SDK type TableFeatureProp, written from the program's calls.
package com.hp.of.lib.msg;

import java.util.Objects;
import java.util.Set;

/** One property of a table's features; equal by class, type and supported set. */
public abstract class TableFeatureProp {
    private final TableFeaturePropType type;
    final Set<?> supported;

    TableFeatureProp(TableFeaturePropType type, Set<?> supported) {
        this.type = type;
        this.supported = supported;
    }

    public TableFeaturePropType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && type == ((TableFeatureProp) o).type
                && supported.equals(((TableFeatureProp) o).supported);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, supported);
    }
}
