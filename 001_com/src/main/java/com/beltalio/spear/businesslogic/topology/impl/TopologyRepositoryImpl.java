/*
 * Holds the shared in-memory topology state as a Spring service: the current topology, a changes
 * counter, the clusters database, the secondary links, the root switch and a running flag. Getters
 * return the held objects themselves, so callers change the clusters database and secondary links
 * set in place. No method here synchronizes access.
 */
package com.beltalio.spear.businesslogic.topology.impl;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.topology.api.TopologyRepository;
import com.beltalio.spear.businesslogic.topology.model.ClustersDatabase;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class TopologyRepositoryImpl implements TopologyRepository {
    /**
     * Starts as an empty Topology and is replaced whole by setEntireTopology; getSwitches and
     * getSwitch always read whichever instance is current at the moment of the call.
     */
    private Topology entireTopology = new Topology();
    private long changesCounter;
    /**
     * Final, so callers clear and refill it in place rather than replacing it; the secondary links
     * set below is handled the same way.
     */
    private final ClustersDatabase clustersDatabase = new ClustersDatabase();
    private final Set<TopologyLink> secondaryLinks = new HashSet<>();
    private Switch root;
    private boolean topologyServiceRunning = false;

    @Override
    public Set<Switch> getSwitches() {
        return entireTopology.getSwitches();
    }

    @Override
    public Switch getSwitch(DataPathId dataPathId) {
        // Linear scan that compares dpids with equals; it returns null when no switch in the
        // current topology matches.
        for (Switch s : getSwitches()) {
            if (s.getDataPathId().equals(dataPathId)) {
                return s;
            }
        }
        return null;
    }

    @Override
    public ClustersDatabase getClustersDatabase() {
        return clustersDatabase;
    }

    @Override
    public void setEntireTopology(Topology entireTopology) {
        this.entireTopology = entireTopology;
    }

    @Override
    public Switch getRoot() {
        return root;
    }

    @Override
    public void setRoot(Switch root) {
        this.root = root;
    }

    @Override
    public Topology getEntireTopology() {
        return entireTopology;
    }

    @Override
    public Set<TopologyLink> getSecondaryLinks() {
        return secondaryLinks;
    }

    @Override
    public boolean isTopologyServiceRunning() {
        return topologyServiceRunning;
    }

    @Override
    public void setTopologyServiceRunning(boolean topologyServiceRunning) {
        this.topologyServiceRunning = topologyServiceRunning;
    }

    @Override
    public void addToChangesCounter(long count) {
        // Amounts accumulate across calls; only resetChangesCounter sets the value back to zero.
        changesCounter += count;
    }

    @Override
    public long getChangesCounter() {
        return changesCounter;
    }

    @Override
    public void resetChangesCounter() {
        changesCounter = 0;
    }


}
