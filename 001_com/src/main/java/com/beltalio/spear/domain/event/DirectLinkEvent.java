/*
 * Value object describing a link event on a topology link, with a flag telling whether the
 * controller triggered it. There are no setters, and the two constructors differ only in whether
 * the flag is given.
 */
package com.beltalio.spear.domain.event;

import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.domain.event.enums.LinkEventType;

public class DirectLinkEvent {
    private TopologyLink topologyLink;
    private LinkEventType linkEventType;
    /**
     * Defaults to true, so an event built with the two-argument constructor counts as
     * controller-triggered.
     */
    private boolean isTriggeredByController = true;

    public DirectLinkEvent(TopologyLink topologyLink, LinkEventType linkEventType) {
        this.topologyLink = topologyLink;
        this.linkEventType = linkEventType;
    }

    public DirectLinkEvent(TopologyLink topologyLink, LinkEventType linkEventType, boolean isTriggeredByController) {
        this.topologyLink = topologyLink;
        this.linkEventType = linkEventType;
        this.isTriggeredByController = isTriggeredByController;
    }

    public TopologyLink getTopologyLink() {
        return topologyLink;
    }

    public LinkEventType getLinkEventType() {
        return linkEventType;
    }

    public boolean isTriggeredByController() {
        return isTriggeredByController;
    }
}
