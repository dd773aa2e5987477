/*
 * Lifecycle contract: start from an initial topology, and later stop.
 */
package com.beltalio.spear.businesslogic.topology.changes.api;

import com.beltalio.spear.businesslogic.topology.model.Topology;

public interface TopologyChangesService
{
    void start(Topology topology);

    void stop();
}
