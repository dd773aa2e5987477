/*
 * Reports changed trees: the entire clustered topology, a map of per-tree topologies keyed by a
 * Long id, and the ids of the trees that changed.
 */
package com.beltalio.spear.domain.event;

import com.beltalio.spear.businesslogic.topology.model.ClusteredTopology;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.beans.ConstructorProperties;
import java.util.Map;
import java.util.Set;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"entireTopology", "treesTopologies", "changedTrees"})))
public class TreesChangedEvent {
    private final ClusteredTopology entireTopology;
    private final Map<Long, ClusteredTopology> treesTopologies;
    private final Set<Long> changedTrees;
}
