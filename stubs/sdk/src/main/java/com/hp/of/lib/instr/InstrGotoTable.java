// Stand-in of the controller SDK type InstrGotoTable, written from the program's calls.
package com.hp.of.lib.instr;

import com.hp.of.lib.dt.TableId;

public class InstrGotoTable extends Instruction {
    private final TableId tableId;

    InstrGotoTable(TableId tableId) {
        super(InstructionType.GOTO_TABLE);
        this.tableId = tableId;
    }

    public TableId getTableId() {
        return tableId;
    }

    @Override
    Object[] content() {
        return new Object[] {tableId};
    }
}
