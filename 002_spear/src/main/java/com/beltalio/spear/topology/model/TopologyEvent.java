/*
 * Base class for topology notifications, holding only a TopologyEventType that subclasses such as
 * RouterTopologyEvent supply through the constructor.
 */
package com.beltalio.spear.topology.model;

public class TopologyEvent {
    protected TopologyEventType eventType;

    public TopologyEvent(TopologyEventType eventType) {
        this.eventType = eventType;
    }

    public TopologyEventType getEventType() {
        return eventType;
    }

    public void setEventType(TopologyEventType eventType) {
        this.eventType = eventType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a plain TopologyEvent never equals a subclass instance, even
        // one with the same type.
        if (o == null || getClass() != o.getClass()) return false;

        TopologyEvent that = (TopologyEvent) o;

        return eventType == that.eventType;
    }

    @Override
    public int hashCode() {
        return eventType != null ? eventType.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "TopologyEvent{" +
                "eventType=" + eventType +
                '}';
    }
}
