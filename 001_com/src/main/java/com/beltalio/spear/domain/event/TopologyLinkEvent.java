/*
 * Pairs a topology link with a topology link event type. Both fields are set once by the
 * constructor, have no setters, and appear in toString for logging.
 */
package com.beltalio.spear.domain.event;

import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.domain.event.enums.TopologyLinkEventType;

public class TopologyLinkEvent {
    private TopologyLink link;
    /**
     * Unlike DirectLinkEvent, this event has no flag for whether the controller triggered it.
     */
    private TopologyLinkEventType topologyLinkEventType;

    public TopologyLinkEvent(TopologyLink link, TopologyLinkEventType topologyLinkEventType) {
        this.link = link;
        this.topologyLinkEventType = topologyLinkEventType;
    }

    public TopologyLink getLink() {
        return link;
    }

    public TopologyLinkEventType getTopologyLinkEventType() {
        return topologyLinkEventType;
    }

    @Override
    public String toString() {
        return "TopologyLinkEvent{" +
                "link=" + link +
                ", topologyLinkEventType=" + topologyLinkEventType +
                '}';
    }
}
