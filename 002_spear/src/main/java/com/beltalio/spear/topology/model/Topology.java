/*
 * In-memory network graph made of a set of switches and a set of links. It can be changed
 * directly, by applying a TopologyChanges batch, or built by merging several topologies. Switch
 * compares by data path id and TopologyLink by unordered endpoint pair, so adding a second object
 * for the same switch, or the reverse of an existing link, leaves the sets unchanged. Link queries
 * scan every link. create builds a topology from a TreeEntity by adding each link plus both of its
 * endpoint switches.
 */
package com.beltalio.spear.topology.model;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.tuple.Pair;
import com.beltalio.spear.model.LinkEntity;
import com.beltalio.spear.model.TreeEntity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Topology {
    private Set<Switch> switches = new HashSet<>();
    private Set<TopologyLink> links = new HashSet<>();

    public Topology() {
    }

    /**
     * Keeps the given sets themselves, so later changes made through this Topology show up in the
     * caller's sets and the other way round.
     */
    public Topology(Set<Switch> switches, Set<TopologyLink> links) {
        this.switches = switches;
        this.links = links;
    }

    /**
     * Copies the two sets but shares the Switch and TopologyLink objects inside them.
     */
    public Topology(Topology other) {
        switches = new HashSet<>(other.getSwitches());
        links = new HashSet<>(other.getLinks());
    }

    public Set<Switch> getSwitches() {
        return switches;
    }

    public Set<TopologyLink> getLinks() {
        return links;
    }

    public Set<TopologyLink> getLinks(DataPathId dpid) {
        Set<TopologyLink> resultLinks = new HashSet<>();
        for (TopologyLink link : getLinks()) {
            if (link.hasSwitch(dpid)) {
                resultLinks.add(link);
            }
        }
        return resultLinks;
    }

    public void addSwitch(Switch s) {
        switches.add(s);
    }

    public void addLink(TopologyLink link) {
        links.add(link);
    }

    public void removeSwitch(Switch s) {
        switches.remove(s);
    }

    public void removeLink(TopologyLink link) {
        links.remove(link);
    }

    public void applyChanges(TopologyChanges topologyChanges) {
        // Removals run before additions, so a switch listed both as removed and as new ends up
        // present; links follow the same rule. Adding a switch whose id is already present keeps
        // the stored object.
        switches.removeAll(topologyChanges.getRemovedSwitches());
        switches.addAll(topologyChanges.getNewSwitches());
        links.removeAll(topologyChanges.getRemovedLinks());
        links.addAll(topologyChanges.getNewLinks());
    }

    public boolean hasSwitch(Switch s) {
        return switches.contains(s);
    }

    public boolean hasLink(TopologyLink link) {
        return links.contains(link);
    }

    /**
     * @param s - switch for which we need connections with its neighbour switches
     * @return Set of pairs of the neighbour's connection point and the link leading to it
     */
    public Set<Pair<ConnectionPoint, TopologyLink>> getSwitchConnections(Switch s) {
        Set<Pair<ConnectionPoint, TopologyLink>> connections = new HashSet<>();
        for (TopologyLink l : links) {
            if (l.hasSwitch(s.getDataPathId())) {
                // For a link from A port 1 to B port 2, asking about A gives B's point with the
                // link, and asking about B gives A's point. When both ends share the switch's id,
                // this first branch returns the second point.
                if (l.getFirstConnectionPoint().getDpid().equals(s.getDataPathId())) {
                    connections.add(Pair.valueOf(l.getSecondConnectionPoint(), l));
                } else {
                    connections.add(Pair.valueOf(l.getFirstConnectionPoint(), l));
                }
            }
        }
        return connections;
    }

    public static Topology joined(Topology... topologies) {
        Topology joinedTopology = new Topology();
        for (Topology topology : topologies) {
            // Set union: a switch or link present in several inputs appears once, and the first
            // object added for it is the one kept.
            joinedTopology.links.addAll(topology.getLinks());
            joinedTopology.switches.addAll(topology.getSwitches());
        }
        return joinedTopology;
    }

    public static Topology joined(Collection<Topology> topologies) {
        Topology joinedTopology = new Topology();
        for (Topology topology : topologies) {
            joinedTopology.links.addAll(topology.getLinks());
            joinedTopology.switches.addAll(topology.getSwitches());
        }
        return joinedTopology;
    }

    public static Topology create(TreeEntity treeEntity) {
        Topology topology = new Topology();
        for (LinkEntity linkEntity : treeEntity.getLinks()) {
            TopologyLink link = TopologyLink.create(linkEntity);
            topology.addLink(link);
            // Switches come only from link endpoints, so the result holds no switch without a
            // link. TopologyLink.create throws for a link whose ends are not both switches, which
            // aborts the whole build.
            topology.addSwitch(Switch.create(link.getFirstConnectionPoint().getDpid()));
            topology.addSwitch(Switch.create(link.getSecondConnectionPoint().getDpid()));
        }
        return topology;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Topology topology = (Topology) o;

        if (!switches.equals(topology.switches)) return false;
        return links.equals(topology.links);
    }

    @Override
    public int hashCode() {
        int result = switches.hashCode();
        result = 31 * result + links.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Topology{" +
                "switches=" + switches +
                ", links=" + links +
                '}';
    }
}
