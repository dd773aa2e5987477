/*
 * Merges a delta of topology changes into a base batch in place, letting the delta's event for
 * each element win. Every added element is first dropped from the base's removed set, and every
 * removed element from its new set. For example, a link removed in the base and re-added in the
 * delta ends up only among the new links.
 */
package com.beltalio.spear.businesslogic.topology.changes.impl;

import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.TopologyChanges;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;

import org.springframework.stereotype.Component;

@Component
public class TopologyChangesAggregator
{
    public void aggregate(TopologyChanges base,
                          TopologyChanges delta)
    {
        for (TopologyLink link : delta.getNewLinks())
        {
            base.removeRemovedLink(link);
            base.addNewLink(link);
        }
        for (TopologyLink link : delta.getRemovedLinks())
        {
            base.removeNewLink(link);
            base.addRemovedLink(link);
        }
        for (Switch s : delta.getNewSwitches())
        {
            base.removeRemovedSwitch(s);
            base.addNewSwitch(s);
        }
        for (Switch s : delta.getRemovedSwitches())
        {
            base.removeNewSwitch(s);
            base.addRemovedSwitch(s);
        }
    }
}
