/*
 * Persists a named path that holds a many-to-many collection of LinkEntity rows, and converts it
 * to and from JSON through NodeBuilder and NodeParser. toJson writes the id, name, description, a
 * constant type and an array of link ids. fromJson reads back only name and description, so links
 * change only through addLink, removeLink or setLinks.
 */
package com.beltalio.spear.domain.entity;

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
import javax.persistence.Table;

@Entity
@Table(name = "paths")
public class PathEntity extends BaseEntity {

    private String name;
    private String description;
    /**
     * ManyToMany lets one link belong to several paths at once, so removing a link here does not
     * remove it from other paths.
     */
    @ManyToMany
    private Collection<LinkEntity> links;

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
     * links has no default collection. addLink creates it; it must be set or loaded before
     * removing, serializing or calling isUsable.
     */
    public void addLink(LinkEntity link) {
        if (links == null) {
            links = new ArrayList<LinkEntity>();
        }
        links.add(link);
    }

    public void removeLink(LinkEntity link) {
        links.remove(link);
    }

    public ObjectNode toJson() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode json = mapper.createObjectNode();
        NodeBuilder.put(json, "id", getId());
        NodeBuilder.put(json, "type", "switch");
        NodeBuilder.put(json, "name", getName());
        NodeBuilder.put(json, "description", getDescription());
        // Links are written only as their ids, in the collection's iteration order; an empty
        // collection gives an empty array.
        ArrayNode arrayNode = json.putArray("links");
        for (LinkEntity link : getLinks()) {
            arrayNode.add(link.getId());
        }
        return json;
    }

    /**
     * The cast fails with ClassCastException for JSON that is not an object. Both fields are set
     * to whatever NodeParser returns, replacing the stored values.
     */
    public void fromJson(JsonNode json) {
        ObjectNode modified = (ObjectNode) json;
        String name = NodeParser.getString(modified, "name");
        String description = NodeParser.getString(modified, "description");
        setName(name);
        setDescription(description);
    }

    /**
     * Returns true when at least one link is held. Duplicates count, since the list that addLink
     * creates accepts the same link twice.
     */
    public boolean isUsable() {
        return !links.isEmpty();
    }

    /**
     * Appending links calls each link's own toString.
     */
    @Override
    public String toString() {
        return "PathEntity{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", links=" + links +
                '}';
    }
}
