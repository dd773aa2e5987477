/*
 * Persists whether network settings are active and which TreeEntity is the main tree, and
 * serializes both to JSON. toJson writes main_tree_id as 0 when no tree is set, so clients receive
 * 0 for a missing tree.
 */
package com.beltalio.spear.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.utils.json.NodeBuilder;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "network_settings")
public class NetworkSettingsEntity extends BaseEntity {

    /**
     * Several settings rows may point at the same tree. The reference is optional because no
     * JoinColumn constraint forbids null.
     */
    @ManyToOne
    private TreeEntity mainTree;

    /**
     * A primitive, so a new instance reads false.
     */
    private boolean active;

    public TreeEntity getMainTree() {
        return mainTree;
    }

    public void setMainTree(TreeEntity mainTree) {
        this.mainTree = mainTree;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ObjectNode toJson() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode json = mapper.createObjectNode();
        NodeBuilder.put(json, "active", isActive());
        if (getMainTree() != null)
            NodeBuilder.put(json, "main_tree_id", getMainTree().getId());
        else
            NodeBuilder.put(json, "main_tree_id", 0);
        return json;
    }

    /**
     * Omits active and the id.
     */
    @Override
    public String toString() {
        return "NetworkSettingsEntity{" +
                "mainTree=" + mainTree +
                '}';
    }
}
