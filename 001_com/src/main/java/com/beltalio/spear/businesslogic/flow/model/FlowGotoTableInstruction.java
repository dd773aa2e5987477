package com.beltalio.spear.businesslogic.flow.model;

import com.hp.of.lib.dt.TableId;
import com.beltalio.spear.businesslogic.flow.model.enums.FlowInstructionType;

/**
 * Continues matching in another table.
 */
public class FlowGotoTableInstruction extends FlowInstruction {

    private final TableId tableId;

    public FlowGotoTableInstruction(TableId tableId) {
        this.tableId = tableId;
    }

    public TableId getTableId() {
        return tableId;
    }

    @Override
    public FlowInstructionType getType() {
        return FlowInstructionType.GOTO_TABLE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FlowGotoTableInstruction that = (FlowGotoTableInstruction) o;
        return tableId != null ? tableId.equals(that.tableId) : that.tableId == null;
    }

    @Override
    public int hashCode() {
        return 31 * getType().hashCode() + (tableId != null ? tableId.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "FlowGotoTableInstruction{tableId=" + tableId + '}';
    }
}
