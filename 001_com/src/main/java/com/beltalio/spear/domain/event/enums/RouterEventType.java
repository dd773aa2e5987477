package com.beltalio.spear.topology.model;

/**
 * The kind of router change carried by a RouterTopologyEvent.
 */
public enum RouterTopologyEventType {
    ADDED,
    MODIFIED,
    REMOVED
}
