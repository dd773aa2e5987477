// Stand-in of the controller SDK type ActionType, written from the program's calls.
package com.hp.of.lib.instr;

/** The OpenFlow 1.3 action types. */
public enum ActionType {
    OUTPUT, COPY_TTL_OUT, COPY_TTL_IN, SET_MPLS_TTL, DEC_MPLS_TTL, PUSH_VLAN, POP_VLAN, PUSH_MPLS, POP_MPLS,
    SET_QUEUE, GROUP, SET_NW_TTL, DEC_NW_TTL, SET_FIELD, PUSH_PBB, POP_PBB, EXPERIMENTER
}
