/*
 * Collects links and switches to add and to remove, which Topology.applyChanges then applies,
 * removals first. The getters return the live sets, so callers may also fill them directly.
 * Entries that duplicate one another collapse under Switch and TopologyLink equality.
 */
package com.beltalio.spear.topology.model;

import java.util.HashSet;
import java.util.Set;

public class TopologyChanges {
    private Set<TopologyLink> newLinks = new HashSet<>();
    private Set<TopologyLink> removedLinks = new HashSet<>();
    /**
     * Matched by data path id alone, so the host and port data of these switches do not decide
     * which switch is added or removed.
     */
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

    @Override
    public String toString() {
        return "TopologyChanges{" +
                "newLinks=" + newLinks +
                ", removedLinks=" + removedLinks +
                ", newSwitches=" + newSwitches +
                ", removedSwitches=" + removedSwitches +
                '}';
    }
}
