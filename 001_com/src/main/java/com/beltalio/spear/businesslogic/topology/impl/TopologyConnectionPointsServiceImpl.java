/*
 * Gathers connection points from the topology, router and nosdnedge repositories into newly
 * created HashSets, so duplicates collapse and the returned set itself is not shared. Tree points
 * come from both ends of each tree link. Router and nosdnedge points are offered as all, active
 * and secondary, where secondary is all minus active. Nothing is cached: each call queries the
 * repositories again, so results reflect the data at call time.
 */
package com.beltalio.spear.businesslogic.topology.impl;

import com.beltalio.spear.businesslogic.nosdnedges.api.NosdnedgesRepository;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologyConnectionPointsService;
import com.beltalio.spear.businesslogic.topology.api.TopologyLinksRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologyRepository;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Nosdnedge;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopologyConnectionPointsServiceImpl implements TopologyConnectionPointsService {
	
	private static final Logger log = LoggerFactory.getLogger(TopologyConnectionPointsServiceImpl.class);
	
	@Autowired
	private TopologyRepository topologyRepository;

	@Autowired
	private RoutersRepository routersRepository;

	@Autowired
	private NosdnedgesRepository nosdnedgesRepository;
	
	@Autowired
	private TopologyLinksRepository topologyLinksRepository;
	
	@Override
	public Set<ConnectionPoint> getTreeConnectionPoints() {
		// A point shared by two tree links is stored once, because the set drops duplicates.
		Set<ConnectionPoint> connectionPoints = new HashSet<>();
		
		for (TopologyLink topologyLink : topologyLinksRepository.getAllTreeLinks()) {
			connectionPoints.add(topologyLink.getFirstConnectionPoint());
			connectionPoints.add(topologyLink.getSecondConnectionPoint());
		}
		
		return connectionPoints;
	}

	@Override
	public boolean hasConnectionPoint(ConnectionPoint connectionPoint) {
		for (TopologyLink link : topologyRepository.getEntireTopology().getLinks()) {
			if(link.hasConnectionPoint(connectionPoint)) return true;
		}
		return false;
	}
	
	@Override
	public Set<ConnectionPoint> getRoutersConnectionPoints() {
		Set<ConnectionPoint> connectionsPoints = new HashSet<>();
		
		for (Router router : routersRepository.getRouters()) {
			connectionsPoints.addAll(router.getConnectionPoints());
		}
		
		return connectionsPoints;
	}
	
	@Override
	public Set<ConnectionPoint> getRoutersSecondaryConnectionPoints() {
		// Works on the fresh set from getRoutersConnectionPoints, so removeAll changes only this
		// copy. Example: a router with points P1 and P2 whose active point is P1 contributes {P2}.
		Set<ConnectionPoint> connectionsPoints = getRoutersConnectionPoints();
		connectionsPoints.removeAll(getRoutersActiveConnectionPoints());
		return connectionsPoints;
	}

	@Override
	public Set<ConnectionPoint> getRoutersActiveConnectionPoints() {
		Set<ConnectionPoint> connectionsPoints = new HashSet<>();

		for (Router router : routersRepository.getRouters()) {
			// Routers without an active point are skipped, so null is not added.
			if(router.getActiveConnectionPoint() != null) {
				connectionsPoints.add(router.getActiveConnectionPoint());
			}
		}
		
		return connectionsPoints;
	}
	
	@Override
	public Set<ConnectionPoint> getNosdnedgesConnectionPoints() {
		Set<ConnectionPoint> connectionsPoints = new HashSet<>();
		
		for (Nosdnedge nosdnedge : nosdnedgesRepository.getNosdnedges()) {
			connectionsPoints.addAll(nosdnedge.getConnectionPoints());
		}
		
		return connectionsPoints;
	}
	
	@Override
	public Set<ConnectionPoint> getNosdnedgesSecondaryConnectionPoints() {
		// Same subtraction as for routers: all nosdnedge points minus the active ones, done on a
		// new set.
		Set<ConnectionPoint> connectionsPoints = getNosdnedgesConnectionPoints();
		connectionsPoints.removeAll(getNosdnedgesActiveConnectionPoints());
		return connectionsPoints;
	}

	@Override
	public Set<ConnectionPoint> getNosdnedgesActiveConnectionPoints() {
		Set<ConnectionPoint> connectionsPoints = new HashSet<>();

		for (Nosdnedge nosdnedge : nosdnedgesRepository.getNosdnedges()) {
			connectionsPoints.add(nosdnedge.getActiveConnectionPoint());
		}
		
		return connectionsPoints;
	}
}
