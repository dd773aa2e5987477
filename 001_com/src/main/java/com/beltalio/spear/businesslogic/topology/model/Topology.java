/*
 * Holds a set of switches and a set of links between them, and keeps a link only while both its
 * end switches are present. The constructors, removeSwitch, applyChanges and joined all end by
 * pruning through removeBrokenLinks, and addLink rejects such links up front. calculateChanges
 * compares two topologies into a TopologyChanges, and applyChanges replays one onto this topology,
 * so the two work as a pair. Most mutating methods lock on the instance; addSwitch, removeLink and
 * the plain getters do not, and the getters return the live sets.
 */
package com.beltalio.spear.businesslogic.topology.model;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.tuple.Pair;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.utils.SetUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Topology {

    private static final Logger log = LoggerFactory.getLogger(Topology.class);

    private Set<Switch> switches = new HashSet<>();
    private Set<TopologyLink> links = new HashSet<>();

    public Topology() {
    }

    /**
     * The given sets are stored as they are, not copied, so the pruning below also removes links
     * from the caller's own link set.
     */
    public Topology(Set<Switch> switches, Set<TopologyLink> links) {
        synchronized (this) {
            this.switches = switches;
            this.links = links;
            removeBrokenLinks();
        }
    }

    public Topology(Topology other) {
        synchronized (this) {
            // Only the sets are new; the Switch and TopologyLink objects are shared with other.
            this.switches = new HashSet<>(other.getSwitches());
            this.links = new HashSet<>(other.getLinks());
            removeBrokenLinks();
        }
    }

    public Set<Switch> getSwitches() {
        return switches;
    }

    public Set<TopologyLink> getLinks() {
        return links;
    }

    /**
     * Builds a new set of the links that have an end on dpid; the result is detached from this
     * topology.
     */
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
        synchronized (this) {
            // A link whose end switch is not yet present is dropped without notice, so switches
            // must be added before their links.
            if (isLinkOK(link)) {
                this.links.add(link);
            }
        }
    }

    public void removeSwitch(Switch s) {
        synchronized (this) {
            switches.remove(s);
            removeBrokenLinks();
        }
    }

    public void removeLink(TopologyLink link) {
        this.links.remove(link);
    }

    /**
     * Links are removed before switches, and switches added before links. addAll on links skips
     * isLinkOK, so the final removeBrokenLinks is what drops any new or kept link whose end switch
     * is missing, for example one whose switch is in the removed set.
     */
    public void applyChanges(TopologyChanges topologyChanges) {
        synchronized (this) {
            this.links.removeAll(topologyChanges.getRemovedLinks());
            this.switches.removeAll(topologyChanges.getRemovedSwitches());
            this.switches.addAll(topologyChanges.getNewSwitches());
            this.links.addAll(topologyChanges.getNewLinks());
            removeBrokenLinks();
        }
    }

    public boolean hasSwitch(Switch s) {
        if (s == null) {
            return false;
        }

        return switches.contains(s);
    }

    public boolean hasLink(TopologyLink link) {
        if (link == null) {
            return false;
        }

        synchronized (this) {
            return links.contains(link);
        }
    }

    public boolean contains(Topology topology) {
        return switches.containsAll(topology.getSwitches())
                && links.containsAll(topology.getLinks());
    }

    /**
     * Looks only at the switch set.
     */
    public boolean isEmpty() {
        return switches.isEmpty();
    }

    /**
     * Pairs each link touching s with its far end: for a link A:1–B:2 queried for switch A the
     * pair is (B:2, link); when the first end is not s, the first point is taken.
     */
    public Set<Pair<ConnectionPoint, TopologyLink>> getSwitchConnections(Switch s) {
        Set<Pair<ConnectionPoint, TopologyLink>> connections = new HashSet<>();
        for (TopologyLink l : links) {
            if (l.hasSwitch(s.getDataPathId())) {
                if (l.getFirstConnectionPoint().getDpid().equals(s.getDataPathId())) {
                    connections.add(Pair.valueOf(l.getSecondConnectionPoint(), l));
                } else {
                    connections.add(Pair.valueOf(l.getFirstConnectionPoint(), l));
                }
            }
        }
        return connections;
    }

    /**
     * New switches and links come from SetUtils.difference with the new topology's set first;
     * removed ones come with this topology's set first.
     */
    public TopologyChanges calculateChanges(Topology newTopology) {
        TopologyChanges topologyChanges = new TopologyChanges();
        topologyChanges.setNewSwitches(SetUtils.difference(newTopology.switches, this.switches));
        topologyChanges.setRemovedSwitches(SetUtils.difference(this.switches, newTopology.switches));
        topologyChanges.setNewLinks(SetUtils.difference(newTopology.links, this.links));
        topologyChanges.setRemovedLinks(SetUtils.difference(this.links, newTopology.links));
        return topologyChanges;
    }

    public static Topology joined(Topology... topologies) {
        Topology joinedTopology = new Topology();
        // Every topology is merged before pruning, so a link whose end switch arrives only from a
        // later topology in the list is kept.
        for (Topology topology : topologies) {
            joinedTopology.switches.addAll(topology.getSwitches());
            joinedTopology.links.addAll(topology.getLinks());
        }

        joinedTopology.removeBrokenLinks();

        return joinedTopology;
    }

    public static Topology joined(Collection<Topology> topologies) {
        return joined(topologies.toArray(new Topology[topologies.size()]));
    }

    public static Topology create(TreeEntity treeEntity) {
        Topology topology = new Topology();
        // Both end switches are added before addLink because addLink accepts a link only when its
        // ends are already present; a null link list gives an empty topology.
        if (treeEntity.getLinks() != null) {
            for (LinkEntity linkEntity : treeEntity.getLinks()) {
                TopologyLink link = TopologyLink.create(linkEntity);
                topology.addSwitch(Switch.create(link.getFirstConnectionPoint().getDpid()));
                topology.addSwitch(Switch.create(link.getSecondConnectionPoint().getDpid()));
                topology.addLink(link);
            }
        }
        return topology;
    }

    public static Topology createWithSwitch(Switch s) {
        Topology topology = new Topology();
        topology.addSwitch(s);
        return topology;
    }

    public Topology copy() {
        return new Topology(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Topology topology = (Topology) o;
        if (!switches.equals(topology.switches)) {
            return false;
        }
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

    /**
     * Checks only that both end switches of the link exist in this topology.
     */
    private boolean isLinkOK(TopologyLink link) {
        synchronized (this) {
            // A fresh Switch built from the dpid works as a lookup key because Switch equality
            // uses only the DataPathId.
            return switches.contains(Switch.create(link.getFirstConnectionPoint().getDpid())) &&
                    switches.contains(Switch.create(link.getSecondConnectionPoint().getDpid()));
        }
    }

    public void removeBrokenLinks() {
        synchronized (this) {
            links.removeIf(link -> !isLinkOK(link));
        }
    }

    public String toStringHuman() {
        String result = "Topology:";
        for (Switch s : switches) {
            result += "\n  Switch: " + s.getDataPathId();
        }
        for (TopologyLink l : links) {
            result += "\n  Link:   " + l.toStringHuman();
        }
        return result;
    }

}
