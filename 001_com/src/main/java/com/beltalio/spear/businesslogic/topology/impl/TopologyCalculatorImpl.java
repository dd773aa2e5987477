/*
 * Breadth-first searches over a Topology's switch connections test whether it is a connected,
 * loop-free tree, build spanning trees, split it into connected clusters and find a link joining
 * two clusters. Each search seeds a queue with one or more switches and takes each neighbour from
 * the dpid of the connection's first element. A switch is marked as seen when it is queued, so it
 * is expanded once. Tree building and tree extension share addLinkAndSwitchIfUnvisited, which
 * keeps only the link that first reaches a switch, while cluster building keeps every link it
 * meets. No state is kept between calls.
 */
package com.beltalio.spear.businesslogic.topology.impl;

import com.hp.util.tuple.Pair;
import com.beltalio.spear.businesslogic.topology.api.TopologyCalculator;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TopologyCalculatorImpl implements TopologyCalculator {
	
	private static final Logger log = LoggerFactory.getLogger(TopologyCalculatorImpl.class);
	
	@Override
	public boolean isTree(Topology topology) {
		Set<Switch> visistedSwitches = new HashSet<>();
		Set<TopologyLink> visitedLinks = new HashSet<>();
		if(!topology.getSwitches().isEmpty()){
			Queue<Switch> q = new LinkedList<>();
			q.add(topology.getSwitches().iterator().next());
			
			while (!q.isEmpty()) {
				Switch s = q.poll();
				visistedSwitches.add(s);
				
				if(isLoopingSwitch(s, topology, visistedSwitches, visitedLinks, q)) return false;
			}
		}
		return topology.getSwitches().size() == visistedSwitches.size();
	}

	/**
	 * Expands one switch and reports a cycle when a neighbour is already seen through a link that
	 * did not discover it. The link that discovered s is in visitedLinks, so looking back over it
	 * to the parent is not a loop. Example: in triangle A-B-C, expanding A queues B and C via AB
	 * and AC; expanding B then finds C already seen through BC, which is unrecorded, so it returns
	 * true.
	 */
	private boolean isLoopingSwitch(Switch s, Topology topology, Set<Switch> visistedSwitches, Set<TopologyLink> visitedLinks, Queue<Switch> q) {
		for (Pair<ConnectionPoint, TopologyLink> conn : topology.getSwitchConnections(s)) {
			Switch connectedSwitch = Switch.create(conn.getFirst().getDpid()); 
			TopologyLink link = conn.getSecond();
			
			boolean isLoopingLink = visistedSwitches.contains(connectedSwitch) && !visitedLinks.contains(link);
			boolean isVisited = visistedSwitches.contains(connectedSwitch);
			if(isVisited){
				if(isLoopingLink) return true;
			}else {
				q.add(connectedSwitch);
				visistedSwitches.add(connectedSwitch);
				visitedLinks.add(link);
			}
		}
		return false;
	}
	
	@Override
	public Topology calculateTree(Topology topology) {
		// Roots the tree at whichever switch the iterator yields first; with no switches, next()
		// throws NoSuchElementException.
		return calculateTree(topology, topology.getSwitches().iterator().next());
	}

	@Override
	public Topology calculateTree(Topology topology,  Switch root) {
		Topology result = new Topology();
		
		Queue<Switch> q = new LinkedList<>();
		q.add(root);
		while (!q.isEmpty()) {
			Switch s = q.poll();
			result.addSwitch(s);
			for (Pair<ConnectionPoint, TopologyLink> conn : topology.getSwitchConnections(s)) {
				addLinkAndSwitchIfUnvisited(result, q, conn);
			}
		}
		
		return result;
	}

	private void addLinkAndSwitchIfUnvisited(Topology topology,	Queue<Switch> q, Pair<ConnectionPoint, TopologyLink> conn) {
		Switch connectedSwitch = Switch.create(conn.getFirst().getDpid()); 
		TopologyLink link = conn.getSecond();
		if (!topology.getSwitches().contains(connectedSwitch)) {
			topology.addSwitch(connectedSwitch);
			topology.addLink(link);
			q.add(connectedSwitch);
		}
	}

	@Override
	public Topology calculateTopologyClusterForElement(Topology topology, Switch element) {
		Topology cluster = new Topology();
		
		Queue<Switch> q = new LinkedList<>();
		q.add(element);
		while (!q.isEmpty()) {
			Switch s = q.poll();
			cluster.addSwitch(s);
			for (Pair<ConnectionPoint, TopologyLink> conn : topology.getSwitchConnections(s)) {
				addSwitch(cluster, q, conn);
			}
		}
		
		return cluster;
	}

	/**
	 * Unlike addLinkAndSwitchIfUnvisited, this queues only unseen switches but adds the link every
	 * time, so the cluster keeps every link of its switches, including those that form cycles.
	 */
	private void addSwitch(Topology cluster, Queue<Switch> q, Pair<ConnectionPoint, TopologyLink> conn) {
		Switch connectedSwitch = Switch.create(conn.getFirst().getDpid());
		TopologyLink link = conn.getSecond();
		if (!cluster.getSwitches().contains(connectedSwitch)) {
			cluster.addSwitch(connectedSwitch);
			q.add(connectedSwitch);
		}
		//Add the link EVERY time
		cluster.addLink(link);
	}
	
	@Override
	public Topology calculateTreeBasedOnOtherTree(Topology entireTopology, Topology baseTree) {
		// Starting from a copy of baseTree makes its switches count as seen, so each search only
		// attaches new switches, each by its first link. Links between two base switches that are
		// absent from baseTree are never added. A switch reached from an earlier base switch is
		// not claimed again.
		Topology result = new Topology(baseTree);
		
		for (Switch aSwitch : baseTree.getSwitches()) {
			Queue<Switch> q = new LinkedList<>();
			q.add(aSwitch);
			while (!q.isEmpty()) {
				Switch s = q.poll();
				result.addSwitch(s);
				for (Pair<ConnectionPoint, TopologyLink> conn : entireTopology.getSwitchConnections(s)) {
					addLinkAndSwitchIfUnvisited(result, q, conn);
				}
			}
		}
		
		return result;
	}
	
	@Override
	public Set<Topology> calculateTopologyClusters(Topology topology){
		Set<Topology> clusters = new HashSet<>();
		// Each switch's cluster is computed first and kept only if no kept cluster already holds
		// that switch, so each connected group appears once. Example: with link A-B and a lone C,
		// A yields {A,B}, B is skipped and C yields {C}.
		for (Switch s : topology.getSwitches()) {
			Topology cluster = calculateTopologyClusterForElement(topology, s);
			boolean clusterexists = false;
			for (Topology c : clusters) {
				if(c.hasSwitch(s)){
					clusterexists = true;
					break;
				}
			}
			if(!clusterexists){
				clusters.add(cluster);
			}
		}
		return clusters;
	}

	@Override
	public TopologyLink findLinkBetweenClusters(Topology t1, Topology t2, Topology entireTopology) {
		// Returns the first link listed for a t1 switch that also touches some t2 switch, or null
		// when none joins them.
		if(t1 == null || t2 == null || entireTopology == null) throw new IllegalArgumentException();
		
		for (Switch s1 : t1.getSwitches()) {
			for(TopologyLink link : entireTopology.getLinks(s1.getDataPathId())){
				for (Switch s2 : t2.getSwitches()) {
					if(link.hasSwitch(s2.getDataPathId())){
						return link;
					}
				}
			}
		}
		
		return null;
	}
}
