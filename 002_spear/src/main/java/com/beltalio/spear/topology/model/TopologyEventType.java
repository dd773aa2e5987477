/*
 * Kinds of topology event; RouterTopologyEvent's constructors supply ROUTER.
 */
package com.beltalio.spear.topology.model;

public enum TopologyEventType {
    HOST,
    LINK,
    SWITCH,
    ROUTER,
    TOPOLOGY_REBUILT,
    TREE_TOPOLOGY_CHANGED,
    PORTS_CHANGED
}
