/*
 * Persists a named tree over network links in the trees table, holding a many-to-many collection
 * of LinkEntity rows and optional main and backup root switches. Links are built up through
 * addLink, which creates the list lazily, or replaced wholesale through setLinks. toJson flattens
 * the tree to ids: links become an array of link ids, and the roots become a root object with main
 * and backup keys. fromJson restores only name and description, so links and roots must be set
 * separately.
 */
package com.beltalio.spear.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "trees")
public class TreeEntity extends BaseEntity {
    private String name;
    private String description;
    /**
     * Mapped through a join table, so a link may belong to many trees and a tree may hold many
     * links.
     */
    @ManyToMany
    private Collection<LinkEntity> links;
    /**
     * Several trees may point at the same switch as a root, and either root may be null, which
     * toJson checks for.
     */
    @ManyToOne
    private SwitchEntity mainRoot;
    @ManyToOne
    private SwitchEntity backupRoot;

    //
    // Getters & Setters
    //

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Collection<LinkEntity> getLinks() {
        return links;
    }

    public void setLinks(Collection<LinkEntity> links) {
        this.links = links;
    }

    /**
     * Creates the links collection if it was not set yet. removeLink, isUsable and toJson still
     * need links to be set first, or they throw NullPointerException.
     */
    public void addLink(LinkEntity link) {
        if (links == null) {
            links = new ArrayList<LinkEntity>();
        }
        links.add(link);
    }

    /**
     * When links is the ArrayList created by addLink, duplicates are kept, so adding a link twice
     * and removing it once still leaves one copy.
     */
    public void removeLink(LinkEntity link) {
        links.remove(link);
    }

    public SwitchEntity getMainRoot() {
        return mainRoot;
    }

    public void setMainRoot(SwitchEntity mainRoot) {
        this.mainRoot = mainRoot;
    }

    public SwitchEntity getBackupRoot() {
        return backupRoot;
    }

    public void setBackupRoot(SwitchEntity backupRoot) {
        this.backupRoot = backupRoot;
    }

    //
    // Matching Shortcuts
    //

    /**
     * Checks for tree usability
     * A tree is usable only if it has at least one link
     */
    public boolean isUsable() {
        return !links.isEmpty();
    }

    //
    // JSON Conversion
    //

    public ObjectNode toJson() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode treeNode = mapper.createObjectNode();
        NodeBuilder.put(treeNode, "id", this.getId());
        NodeBuilder.put(treeNode, "type", "switch");
        NodeBuilder.put(treeNode, "name", this.getName());
        NodeBuilder.put(treeNode, "description", this.getDescription());

        // Only link ids are written, not full link objects, and an empty collection yields an
        // empty array.
        ArrayNode linksNode = treeNode.putArray("links");
        for (LinkEntity linkEntity : getLinks()) {
            linksNode.add(linkEntity.getId());
        }

        // The root object is always present: with only a main root set it is {main: id}, and with
        // neither root set it is empty.
        ObjectNode rootNode = treeNode.putObject("root");
        if (getMainRoot() != null)
            NodeBuilder.put(rootNode, "main", getMainRoot().getId());
        if (getBackupRoot() != null)
            NodeBuilder.put(rootNode, "backup", getBackupRoot().getId());

        return treeNode;
    }

    public void fromJson(JsonNode treeJson) {
        ObjectNode treeNode = (ObjectNode) treeJson;
        String treeName = NodeParser.getString(treeNode, "name");
        String treeDescription = NodeParser.getString(treeNode, "description");
        this.setName(treeName);
        this.setDescription(treeDescription);
    }

    @Override
    public String toString() {
        return "TreeEntity{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", links=" + links +
                ", mainRoot=" + mainRoot +
                ", backupRoot=" + backupRoot +
                '}';
    }
}
