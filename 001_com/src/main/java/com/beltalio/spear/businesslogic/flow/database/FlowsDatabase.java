/*
 * Keeps an in-memory record of flows per switch, keyed by datapath id, and every public method is
 * synchronized on the instance. Each switch's set is created lazily as a concurrent key set and
 * can be dropped wholesale. Flows can be removed by a partial flow description or by a masked
 * cookie.
 */
package com.beltalio.spear.businesslogic.flow.database;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.flow.model.Flow;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.springframework.stereotype.Service;

/**
 * Class that represents internal controller flows database.
 */
@Service
public class FlowsDatabase {
    private final Map<DataPathId, Set<Flow>> switchesFlows = new ConcurrentHashMap<>();

    /**
     * Returns the live map, not a copy, so callers who change or iterate it do so outside this
     * object's lock.
     */
    public synchronized Map<DataPathId, Set<Flow>> getAllSwitchesFlows() {
        return switchesFlows;
    }

    public synchronized Set<Flow> getSwitchFlows(DataPathId dataPathId) {
        // Returns a copy. An unknown switch gives an empty set and does not create an entry.
        return new HashSet<>(switchesFlows.getOrDefault(dataPathId, new HashSet<>()));
    }

    public synchronized void addFlow(DataPathId dataPathId, Flow flow) {
        initializeSetIfNotExists(dataPathId);
        Set<Flow> flows = switchesFlows.get(dataPathId);
        flows.add(flow);
    }

    public synchronized void removeFlow(DataPathId dataPathId, Flow flow) {
        Set<Flow> flows = switchesFlows.get(dataPathId);
        if (flows != null) {
            // a zero priority or cookie on the given flow matches any value
            Predicate<Flow> removePredicate = (dbFlow) -> {
                if (flow.getPriority() != 0 && flow.getPriority() != dbFlow.getPriority())
                    return false;
                if (flow.getCookie() != 0L && flow.getCookie() != dbFlow.getCookie())
                    return false;

                // This tests containment, not equality, so a stored flow with extra instructions
                // or match fields beyond the given ones is still removed.
                return dbFlow.getInstructions().containsAll(flow.getInstructions())
                        && dbFlow.getMatchFields().containsAll(flow.getMatchFields());
            };
            flows.removeIf(removePredicate);
        }
    }

    public synchronized void removeFlowByCookie(DataPathId dataPathId, long cookie, long mask) {
        // Unlike removeFlow, this creates an empty set for an unknown switch, so the get below
        // never returns null.
        initializeSetIfNotExists(dataPathId);

        // For example, cookie 0x1234 with mask 0xFF00 gives pattern 0x1200, which removes every
        // flow whose cookie is 0x12xx. A mask of -1L requires all 64 bits to match.
        long pattern = cookie & mask;
        Set<Flow> flows = switchesFlows.get(dataPathId);
        flows.removeIf((flow) -> (flow.getCookie() & mask) == pattern);
    }

    public synchronized void removeFlowsForSwitch(DataPathId dataPathId) {
        switchesFlows.remove(dataPathId);
    }

    private Set<Flow> initializeSetIfNotExists(DataPathId dataPathId) {
        // putIfAbsent leaves an existing set in place, so flows already stored are kept.
        return switchesFlows.putIfAbsent(dataPathId, ConcurrentHashMap.newKeySet());
    }
}
