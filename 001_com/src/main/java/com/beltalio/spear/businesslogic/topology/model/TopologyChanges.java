/*
 * Records a delta between two topologies as four sets: links and switches added, and links and
 * switches removed. Topology.calculateChanges fills it and Topology.applyChanges replays it, while
 * the add and remove methods let callers edit the delta entry by entry. Setters store the given
 * sets by reference, whereas copy builds new sets holding the same elements.
 */
package com.beltalio.spear.businesslogic.topology.model;

import java.util.HashSet;
import java.util.Set;

public class TopologyChanges {

    private Set<TopologyLink> newLinks = new HashSet<>();
    private Set<TopologyLink> removedLinks = new HashSet<>();
    private Set<Switch> newSwitches = new HashSet<>();
    private Set<Switch> removedSwitches = new HashSet<>();

    public Set<TopologyLink> getNewLinks() {
        return newLinks;
    }

    public Set<TopologyLink> getRemovedLinks() {
        return removedLinks;
    }

    public Set<Switch> getNewSwitches() {
        return newSwitches;
    }

    public Set<Switch> getRemovedSwitches() {
        return removedSwitches;
    }

    public void setNewLinks(Set<TopologyLink> newLinks) {
        this.newLinks = newLinks;
    }

    public void setRemovedLinks(Set<TopologyLink> removedLinks) {
        this.removedLinks = removedLinks;
    }

    public void setNewSwitches(Set<Switch> newSwitches) {
        this.newSwitches = newSwitches;
    }

    public void setRemovedSwitches(Set<Switch> removedSwitches) {
        this.removedSwitches = removedSwitches;
    }

    public void addNewLink(TopologyLink link) {
        newLinks.add(link);
    }

    public void addRemovedLink(TopologyLink link) {
        removedLinks.add(link);
    }

    public void addNewSwitch(Switch s) {
        newSwitches.add(s);
    }

    public void addRemovedSwitch(Switch s) {
        removedSwitches.add(s);
    }

    public void removeNewLink(TopologyLink link) {
        newLinks.remove(link);
    }

    public void removeRemovedLink(TopologyLink link) {
        removedLinks.remove(link);
    }

    public void removeNewSwitch(Switch s) {
        newSwitches.remove(s);
    }

    public void removeRemovedSwitch(Switch s) {
        removedSwitches.remove(s);
    }

    /**
     * Counts entries across all four sets; two new switches and three new links give 5, and an
     * element in both a new and a removed set counts twice.
     */
    public int totalChanges() {
        return newLinks.size() + removedLinks.size() + newSwitches.size() + removedSwitches.size();
    }

    /**
     * Only the four sets are new and the elements are shared, so editing the copy's sets leaves
     * this one unchanged.
     */
    public TopologyChanges copy() {
        TopologyChanges newObject = new TopologyChanges();
        newObject.newLinks = new HashSet<>(this.newLinks);
        newObject.removedLinks = new HashSet<>(this.removedLinks);
        newObject.newSwitches = new HashSet<>(this.newSwitches);
        newObject.removedSwitches = new HashSet<>(this.removedSwitches);
        return newObject;
    }

    /**
     * Empties the existing sets in place, so a caller holding a set from a getter, or one it
     * passed to a setter, sees it cleared too.
     */
    public void clear() {
        newLinks.clear();
        removedLinks.clear();
        newSwitches.clear();
        removedSwitches.clear();
    }

    /**
     * True only when all four sets are empty; TopologyChangesAggregate.completed depends on this.
     */
    public boolean isEmpty() {
        return newLinks.isEmpty() &&
                removedLinks.isEmpty() &&
                newSwitches.isEmpty() &&
                removedSwitches.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TopologyChanges that = (TopologyChanges) o;

        if (!newLinks.equals(that.newLinks)) {
            return false;
        }
        if (!removedLinks.equals(that.removedLinks)) {
            return false;
        }
        if (!newSwitches.equals(that.newSwitches)) {
            return false;
        }
        return removedSwitches.equals(that.removedSwitches);
    }

    @Override
    public int hashCode() {
        int result = newLinks.hashCode();
        result = 31 * result + removedLinks.hashCode();
        result = 31 * result + newSwitches.hashCode();
        result = 31 * result + removedSwitches.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "TopologyChanges{" +
                "newLinks=" + newLinks +
                ", removedLinks=" + removedLinks +
                ", newSwitches=" + newSwitches +
                ", removedSwitches=" + removedSwitches +
                '}';
    }

    /**
     * Gives counts in the order switches added, switches removed, links added, links removed; two
     * new switches and one removed link give S+:2 S-:0 L+:0 L-:1.
     */
    public String toStringShort() {
        return "S+:" + newSwitches.size()+
                " S-:" + removedSwitches.size()+
                " L+:" + newLinks.size()+
                " L-:" + removedLinks.size();
    }

    /**
     * Writes one line per entry, switches before links and additions before removals; an empty
     * delta gives an empty string.
     */
    public String toStringHuman() {
        StringBuilder result = new StringBuilder();
        newSwitches.forEach(s   -> result.append("\n        NEW SWITCH: " + s.getDataPathId()));
        removedSwitches.forEach(s -> result.append("\n     REMOVE SWITCH: " + s.getDataPathId()));
        newLinks.forEach(l      -> result.append("\n          NEW LINK: " + l.toStringHuman()));
        removedLinks.forEach(l    -> result.append("\n       REMOVE LINK: " + l.toStringHuman()));
        return result.toString();
    }
}
