// Stand-in of the controller SDK type MatchFactory, written from the program's calls.
package com.hp.of.lib.match;

import com.hp.of.lib.ProtocolVersion;

public final class MatchFactory {
    private MatchFactory() {
    }

    /** An empty match (wildcards everything) to add fields to. */
    public static MutableMatch createMatch(ProtocolVersion pv) {
        return new MutableMatch();
    }
}
