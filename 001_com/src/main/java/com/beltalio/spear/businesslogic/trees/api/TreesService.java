/*
 * Contract for keeping tree views of the network topology: building them, adding, refreshing or
 * removing a tree by id, applying topology changes, listing a tree's connection points, and
 * reporting which stored trees no longer match the current ones.
 */
package com.beltalio.spear.businesslogic.trees.api;

import com.beltalio.spear.businesslogic.topology.model.ClusteredTopology;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.TopologyChanges;
import com.beltalio.spear.domain.entity.TreeEntity;

import java.util.Set;

public interface TreesService {
    void restart();

    void addTree(TreeEntity treeEntity);

    void refreshTree(Long id);

    boolean isTreeModified(TreeEntity treeEntity);

    void removeTree(Long id);

    ClusteredTopology getTree(Long id);

    ClusteredTopology getMainTree();


    void applyChanges(TopologyChanges topologyChanges);

    boolean isTreeUsed(TreeEntity treeEntity);

    long getModifiedTreesCount();

    Set<ConnectionPoint> getTreeConnectionPoints(Long id);

    String toStringHuman();
}
