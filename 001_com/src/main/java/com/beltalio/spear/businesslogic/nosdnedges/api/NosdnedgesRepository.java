/*
 * Contract for a store of Nosdnedge objects returned as a Set: add and remove report success as a
 * boolean, membership can be tested, and single objects are found by persisted entity, name or
 * connection point.
 */
package com.beltalio.spear.businesslogic.nosdnedges.api;

import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Nosdnedge;
import com.beltalio.spear.domain.entity.NosdnedgeEntity;

import java.util.Set;

public interface NosdnedgesRepository {

	Set<Nosdnedge> getNosdnedges();

	boolean addNosdnedge(Nosdnedge nosdnedge);

	boolean removeNosdnedge(Nosdnedge nosdnedge);

	boolean hasNosdnedge(Nosdnedge nosdnedge);

	Nosdnedge getNosdnedge(NosdnedgeEntity nosdnedgeEntity);

	Nosdnedge getNosdnedgeByName(String name);
	
	Nosdnedge getNosdnedgeByConnectionPoint(ConnectionPoint point);

}
