/*
 * Carries only a topology action event type, set once by the constructor. It holds no data about
 * which element the action concerns.
 */
package com.beltalio.spear.domain.event;

import com.beltalio.spear.domain.event.enums.TopologyActionEventType;

public class TopologyActionsEvent {
    private TopologyActionEventType topologyActionEventType;

    public TopologyActionsEvent(TopologyActionEventType topologyActionEventType) {
        this.topologyActionEventType = topologyActionEventType;
    }

    public TopologyActionEventType getTopologyActionEventType() {
        return topologyActionEventType;
    }
}
