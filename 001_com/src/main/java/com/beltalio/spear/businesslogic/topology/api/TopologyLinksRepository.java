package com.beltalio.spear.businesslogic.topology.api;

import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.LinkInfo;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.domain.entity.LinkEntity;

import java.util.Set;

/**
 * Repository which contains all secondary links. That is links which are not in tree, but treated as usable/active.
 * Also contains all links which was found in tree/raw topology as well - as Db objects to be able to operate on that.
 */
public interface TopologyLinksRepository {

	/**
	 * Get all links (tree and secondary)
	 * @return All links in topology. Both in tree and secondary
	 */
	Set<TopologyLink> getAllLinks();

	/**
	 * Get all links which are part of Tree
	 * @return All links in current Tree
	 */
	Set<TopologyLink> getAllTreeLinks();

	/**
	 * Get all secondary links
	 * @return All secondary links
	 */
	Set<TopologyLink> getAllSecondaryLinks();

	/**
	 * Simple get for all tree links starting on given switch.
	 * @param fromSwitch Switch from which all links start, and also all found links will.
	 * @return All links which start from this switch (fromSwitch).
	 */
	Set<TopologyLink> getTreeLinks(Switch fromSwitch);

	/**
	 * Check if all links in repository have given link
	 * @param link Link to check
	 * @return True only when one of links in repository is exactly the link from parameter
	 */
	boolean hasLink(TopologyLink link);

	/**
	 * Search in all clusters database map for a link which is used to connect cluster1 with cluster2
	 * @param cluster1 Cluster 1
	 * @param cluster2 Cluster 2
	 * @param rawTopologyGraph Original tree from which clusters are calculated
	 * @return Link which is used to connect two given clusters
	 */
	TopologyLink findLinkBetweenClusters(Topology cluster1, Topology cluster2, Topology rawTopologyGraph);

	/**
	 * Get LinkInfo for provided link. Necessary to get some more details about a link like bandwidth delay etc.
	 * @param link Link to get details about, like bandwidth, delay etc.
	 * @return LinkInfo object with details about this link. If parameter (link) is null, will return also null.
	 */
	LinkInfo getLinkInfo(LinkEntity link);

	/**
	 * Add new Secondary link to repository.
	 * @param link Secondary link to add
	 */
	void addSecondaryLink(TopologyLink link);

	/**
	 * Remove secondary link from repository.
	 * @param link Secondary link to remove
	 */
	void removeSecondaryLink(TopologyLink link);

	/**
	 * Get all links which start or end on given connectionPoint.
	 * @param connectionPoint ConnectionPoint to check.
	 * @return Set of all links which start (or end) on given connectionPoint.
	 */
	Set<TopologyLink> getLinksContainConnectionPoint(ConnectionPoint connectionPoint);

}
