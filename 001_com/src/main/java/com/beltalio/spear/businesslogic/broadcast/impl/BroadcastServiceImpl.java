/*
 * Spring service that receives each TreesChangedEvent published through the application context
 * and responds by calling refreshBroadcastFlows.
 */
package com.beltalio.spear.businesslogic.broadcast.impl;

import com.beltalio.spear.businesslogic.broadcast.api.BroadcastService;
import com.beltalio.spear.domain.event.TreesChangedEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
public class BroadcastServiceImpl implements BroadcastService {

	@Autowired
	BroadcastServiceImpl(){

	}

	private void refreshBroadcastFlows(){
	}

	@EventListener
	@Order(4)
	public void handleTreesChangedEvent(TreesChangedEvent treesChangedEvent) {
		refreshBroadcastFlows();
	}


}
