// Stand-in of the controller SDK type ActionFactory, written from the program's calls.
package com.hp.of.lib.instr;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.match.MatchField;
import com.hp.util.ip.BigPortNumber;

public final class ActionFactory {
    private ActionFactory() {
    }

    /** OUTPUT to the port with max length 0 (nothing buffered for the controller). */
    public static Action createAction(ProtocolVersion pv, ActionType type, BigPortNumber port) {
        return createAction(pv, type, port, 0);
    }

    public static Action createAction(ProtocolVersion pv, ActionType type, BigPortNumber port, int maxLen) {
        check(type, ActionType.OUTPUT);
        return new ActOutput(port, maxLen);
    }

    public static Action createAction(ProtocolVersion pv, ActionType type, MatchField field) {
        check(type, ActionType.SET_FIELD);
        return new ActSetField(field);
    }

    private static void check(ActionType type, ActionType expected) {
        if (type != expected) {
            throw new IllegalArgumentException("Action type " + type + " does not take these arguments");
        }
    }
}
