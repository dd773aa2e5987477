// Stand-in of the controller SDK type InstructionType, written from the program's calls.
package com.hp.of.lib.instr;

/** The OpenFlow 1.3 instruction types. */
public enum InstructionType {
    GOTO_TABLE, WRITE_METADATA, WRITE_ACTIONS, APPLY_ACTIONS, CLEAR_ACTIONS, METER, EXPERIMENTER
}
