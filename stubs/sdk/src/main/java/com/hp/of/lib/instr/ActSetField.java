// Stand-in of the controller SDK type ActSetField, written from the program's calls.
package com.hp.of.lib.instr;

import com.hp.of.lib.match.MatchField;

/** SET_FIELD: writes the field's value into the packet. */
public class ActSetField extends Action {
    private final MatchField field;

    ActSetField(MatchField field) {
        super(ActionType.SET_FIELD);
        this.field = field;
    }

    public MatchField getField() {
        return field;
    }

    @Override
    Object[] content() {
        return new Object[] {field};
    }
}
