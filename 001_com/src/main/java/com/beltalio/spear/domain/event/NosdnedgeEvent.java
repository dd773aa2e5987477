/*
 * Value object for a Nosdnedge event: the current Nosdnedge, the event type and, when the
 * three-argument constructor is used, the previous Nosdnedge. There are no setters, and toString
 * prints all three fields for logging.
 */
package com.beltalio.spear.domain.event;

import com.beltalio.spear.businesslogic.topology.model.Nosdnedge;
import com.beltalio.spear.domain.event.enums.NosdnedgeEventType;

public class NosdnedgeEvent {
    private Nosdnedge nosdnedge;
    /**
     * Null unless the three-argument constructor was used. That constructor delegates to the
     * two-argument one first and then sets this field.
     */
    private Nosdnedge oldNosdnedge;
    private NosdnedgeEventType nosdnedgeEventType;

    public NosdnedgeEvent(Nosdnedge nosdnedge, NosdnedgeEventType nosdnedgeEventType) {
        this.nosdnedge = nosdnedge;
        this.nosdnedgeEventType = nosdnedgeEventType;
    }

    public NosdnedgeEvent(Nosdnedge nosdnedge, Nosdnedge oldNosdnedge, NosdnedgeEventType nosdnedgeEventType) {
        this(nosdnedge, nosdnedgeEventType);
        this.oldNosdnedge = oldNosdnedge;
    }

    public Nosdnedge getNosdnedge() {
        return nosdnedge;
    }

    public Nosdnedge getOldNosdnedge() {
        return oldNosdnedge;
    }

    public NosdnedgeEventType getNosdnedgeEventType() {
        return nosdnedgeEventType;
    }

    @Override
    public String toString() {
        return "NosdnedgeEvent{" +
                "nosdnedge=" + nosdnedge +
                ", oldNosdnedge=" + oldNosdnedge +
                ", nosdnedgeEventType=" + nosdnedgeEventType +
                '}';
    }
}
