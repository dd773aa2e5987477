// Stand-in of the controller SDK type ActOutput, written from the program's calls.
package com.hp.of.lib.instr;

import com.hp.util.ip.BigPortNumber;

/** OUTPUT to a port; maxLen = bytes sent to the controller (0xFFFF = whole packet). */
public class ActOutput extends Action {
    private final BigPortNumber port;
    private final int maxLen;

    ActOutput(BigPortNumber port, int maxLen) {
        super(ActionType.OUTPUT);
        this.port = port;
        this.maxLen = maxLen;
    }

    public BigPortNumber getPort() {
        return port;
    }

    @Override
    Object[] content() {
        return new Object[] {port, maxLen};
    }
}
