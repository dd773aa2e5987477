package com.beltalio.spear.domain.entity;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Tree entity represents a tree in the application. In short a
 * tree is collection of switch links used to guarantee the availability of the
 * component links.
 *
 */
@Entity
@Table(name = "trees")
public class TreeEntity extends BaseEntity {

    /**
     * Name of tree.
     */
    private String name;

    /**
     * Description of tree.
     */
    private String description;

    /**
     * Links that make up the tree.
     */
    @ManyToMany
    private Collection<LinkEntity> links;

    /**
     * Main root of the tree.
     */
    @ManyToOne
    private SwitchEntity mainRoot;

    /**
     * Alternate root of the tree.
     */
    @ManyToOne
    private SwitchEntity backupRoot;

    /**
     * Get tree name.
     *
     * @return Tree name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set tree name.
     *
     * @param name Tree name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get tree description.
     *
     * @return Tree description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Set tree description.
     *
     * @param description Tree description.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get tree links.
     *
     * @return Tree links.
     */
    public Collection<LinkEntity> getLinks() {
        // Returns the live collection rather than a copy. Changes made through it change this
        // tree's links.
        return this.links;
    }

    /**
     * Set tree links.
     *
     * @param links Tree links.
     */
    public void setLinks(Collection<LinkEntity> links) {
        this.links = links;
    }

    /**
     * Add a link to list of links comprising this tree.
     *
     * @param link Link to be added.
     */
    public void addLink(LinkEntity link) {
        // The links field has no initializer. On a new tree the collection is created here
        // unless setLinks was called first.
        if (this.links == null) {
            this.links = new ArrayList<LinkEntity>();
        }
        this.links.add(link);
    }

    /**
     * Remove a link from the list of links comprising this tree.
     *
     * @param link Link to be removed.
     */
    public void removeLink(LinkEntity link) {
        // Removes one matching element by equals. Nothing changes if the link is absent, and it
        // throws when links is null.
        this.links.remove(link);
    }

    /**
     * Get main root element in tree.
     *
     * @return Main root element.
     */
    public SwitchEntity getMainRoot() {
        return this.mainRoot;
    }

    /**
     * Set main root element in tree.
     *
     * @param mainRoot Main root element.
     */
    public void setMainRoot(SwitchEntity mainRoot) {
        // Either root may be null. Nothing here requires the two roots to differ.
        this.mainRoot = mainRoot;
    }

    /**
     * Get backup root element in tree.
     *
     * @return Backup root element.
     */
    public SwitchEntity getBackupRoot() {
        return this.backupRoot;
    }

    /**
     * Set backup root element in tree.
     *
     * @param backupRoot Backup root element.
     */
    public void setBackupRoot(SwitchEntity backupRoot) {
        this.backupRoot = backupRoot;
    }

    /**
     * Returns true if tree is usable (it has at least one link).
     *
     * @return Usable or otherwise.
     */
    public boolean isUsable() {
        // A tree with zero links is not usable. Throws a NullPointerException when links was never
        // set.
        return !this.links.isEmpty();
    }

    /**
     * Returns a string representation of object state.
     */
    @Override
    public String toString() {
        // Prints the full link collection and both roots. A link collection that has not been
        // loaded yet is loaded when this runs.
        return "TreeEntity{"
                + "name='" + this.name + '\''
                + ", description='" + this.description + '\''
                + ", links=" + this.links
                + ", mainRoot=" + this.mainRoot
                + ", backupRoot=" + this.backupRoot
                + '}';
    }

}
