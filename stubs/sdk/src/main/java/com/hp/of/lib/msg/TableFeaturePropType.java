// Stand-in of the controller SDK's table feature property type (not named by the program; switched on).
package com.hp.of.lib.msg;

public enum TableFeaturePropType {
    INSTRUCTIONS, APPLY_ACTIONS, MATCH
}
