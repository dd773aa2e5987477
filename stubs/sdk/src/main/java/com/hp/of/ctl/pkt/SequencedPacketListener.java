// Stand-in of the controller SDK type SequencedPacketListener, written from the program's calls.
package com.hp.of.ctl.pkt;

import com.hp.of.ctl.ErrorEvent;

public interface SequencedPacketListener {
    void event(MessageContext context);
    void errorEvent(ErrorEvent event);
}
