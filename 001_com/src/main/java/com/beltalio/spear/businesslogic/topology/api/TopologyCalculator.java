package com.beltalio.spear.businesslogic.topology.api;

import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;

import java.util.Set;

/**
 * Topology Calculator.
 */
public interface TopologyCalculator {

	/**
	 * Check if Topology is a tree.
	 * @param topology Topology to check
	 * @return True when is tree
	 */
	boolean isTree(Topology topology);

	/**
	 * Calculate best tree for current topology.
	 * @param topology Topology to calculate tree for
	 * @return Tree for current topology
	 */
	Topology calculateTree(Topology topology);

	/**
	 * Calculate best tree for current topology rooted with specific switch.
	 * @param topology Topology to calculate tree for
	 * @param rootSwitch Root switch for new tree
	 * @return Tree for current topology
	 */
	Topology calculateTree(Topology topology, Switch rootSwitch);

	/**
	 * Calculate new tree based on another one, given topology which is superset or equals to the second tree.
	 * Use parent of all edges from otherTree param as a default edges in new calculated tree.
	 * @param topology Topology to calculate tree for.
	 * @param otherTree Tree calculated using the same topo.
	 * @return New tree for current topology, based on otherTree.
	 */
	Topology calculateTreeBasedOnOtherTree(Topology topology, Topology otherTree);

	/**
	 * Calculate all topology clusters for provided topology.
	 * If topology is a tree this method returns empty set, as clusters are used only to calculate trees in cycles of graph.
	 * @param topology Topology to calculate clusters for
	 * @return All clusters for provided topology in a form of Set where every cluster is represented as a subtree (graph).
	 */
	Set<Topology> calculateTopologyClusters(Topology topology);

	/**
	 * Calculate topology cluster which contains provided switch.
	 * @param topology Topology to calculate cluster for
	 * @param element Switch around which we will build cluster
	 * @return Cluster around given parameter switch
	 */
	Topology calculateTopologyClusterForElement(Topology topology, Switch element);

	/**
	 * Find connect point which links together two clusters (subgraphs). Both subgraphs must be based on original graph.
	 * @param cluster1 Cluster 1.
	 * @param cluster2 Cluster 2.
	 * @param topologyGraph Original graph (topology).
	 * @return Connection point between two clusters.
	 */
	TopologyLink findLinkBetweenClusters(Topology cluster1, Topology cluster2, Topology topologyGraph);

}
