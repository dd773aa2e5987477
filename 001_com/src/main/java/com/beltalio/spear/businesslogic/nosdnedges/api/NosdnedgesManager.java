/*
 * Contract for obtaining, adding, changing and removing Nosdnedge objects and for triggering a
 * refresh; modifyNosdnedge takes the replacement first and the previous object second.
 */
package com.beltalio.spear.businesslogic.nosdnedges.api;

import com.beltalio.spear.businesslogic.topology.model.Nosdnedge;
import com.beltalio.spear.domain.entity.NosdnedgeEntity;

/**
 * Manages Nosdnedge objects, looked up by name or persisted entity.
 */
public interface NosdnedgesManager {

	
	Nosdnedge getNosdnedge(String name);
	
	Nosdnedge getNosdnedge(NosdnedgeEntity nosdnedgeEntity);
	
	void addNosdnedge(Nosdnedge nosdnedge);
	
	void modifyNosdnedge(Nosdnedge nosdnedge, Nosdnedge oldNosdnedge);
	
	void removeNosdnedge(Nosdnedge nosdnedge);
	
	void runRefresh();
}
