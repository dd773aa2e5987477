package com.beltalio.spear.domain.entity;

import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * Persisted in paths. Links sit in a join table because one link may belong to several paths.
 */
@Entity
@Table(name = "paths")
public class PathEntity extends BaseEntity {

    private String name;
    private String description;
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
     * links has no default collection. It must be set or loaded before adding, removing,
     * serializing or calling isUsable.
     */
    public void addLink(LinkEntity link) {
        links.add(link);
    }

    public void removeLink(LinkEntity link) {
        links.remove(link);
    }

    /**
     * A path with no links is not usable.
     */
    public boolean isUsable() {
        return !links.isEmpty();
    }

    @Override
    public String toString() {
        return "PathEntity{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", links=" + links +
                '}';
    }
}
