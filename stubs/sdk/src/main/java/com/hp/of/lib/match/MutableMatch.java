// Stand-in of the controller SDK type MutableMatch, written from the program's calls.
package com.hp.of.lib.match;

import java.util.ArrayList;
import java.util.Collections;

/** A match under construction; fields kept in add order. */
public class MutableMatch extends Match {
    MutableMatch() {
        super(new ArrayList<>());
    }

    public MutableMatch addField(MatchField field) {
        fields.add(field);
        return this;
    }

    public Match toImmutable() {
        return new Match(Collections.unmodifiableList(new ArrayList<>(fields)));
    }
}
