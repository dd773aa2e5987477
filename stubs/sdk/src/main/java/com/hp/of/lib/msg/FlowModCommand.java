// Stand-in of the controller SDK type FlowModCommand, written from the program's calls.
package com.hp.of.lib.msg;

public enum FlowModCommand {
    ADD, MODIFY, MODIFY_STRICT, DELETE, DELETE_STRICT
}
