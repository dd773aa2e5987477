// Stand-in of the controller SDK's table feature property type (not named by the program; switched on).
package com.hp.of.lib.msg;

public enum TableFeaturePropType {
    INSTRUCTIONS, INSTRUCTIONS_MISS, NEXT_TABLES, NEXT_TABLES_MISS, WRITE_ACTIONS, WRITE_ACTIONS_MISS,
    APPLY_ACTIONS, APPLY_ACTIONS_MISS, MATCH, WILDCARDS, WRITE_SETFIELD, WRITE_SETFIELD_MISS,
    APPLY_SETFIELD, APPLY_SETFIELD_MISS, EXPERIMENTER, EXPERIMENTER_MISS
}
