// Stand-in of the controller SDK type Match, written from the program's calls.
package com.hp.of.lib.match;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** An immutable match; no fields matches everything. Equal when it holds the same set of fields. */
public class Match {
    final List<MatchField> fields;

    Match(List<MatchField> fields) {
        this.fields = fields;
    }

    public List<MatchField> getMatchFields() {
        return Collections.unmodifiableList(fields);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Match && new HashSet<>(fields).equals(new HashSet<>(((Match) o).fields));
    }

    @Override
    public int hashCode() {
        return new HashSet<>(fields).hashCode();
    }

    @Override
    public String toString() {
        return "Match" + fields;
    }
}
