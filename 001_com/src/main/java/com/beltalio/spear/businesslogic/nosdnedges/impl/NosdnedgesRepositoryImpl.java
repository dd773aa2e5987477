/*
 * Holds the nosdnedges in a memory HashSet that is filled once from stored entities after the
 * context starts, and answers every lookup by a linear scan. The set has no locking of its own;
 * NosdnedgesManagerImpl synchronizes on this object around changes. Membership and duplicates
 * follow Nosdnedge equals and hashCode.
 */
package com.beltalio.spear.businesslogic.nosdnedges.impl;

import com.beltalio.spear.businesslogic.nosdnedges.api.NosdnedgesRepository;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Nosdnedge;
import com.beltalio.spear.dao.repository.api.NosdnedgeEntityRepository;
import com.beltalio.spear.domain.annotation.AfterContextInitialization;
import com.beltalio.spear.domain.entity.NosdnedgeEntity;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
public class NosdnedgesRepositoryImpl implements NosdnedgesRepository {

    private final NosdnedgeEntityRepository nosdnedgeEntityRepository;

    private final Set<Nosdnedge> nosdnedges = new HashSet<>();

    @Autowired
    public NosdnedgesRepositoryImpl(NosdnedgeEntityRepository nosdnedgeEntityRepository) {
        this.nosdnedgeEntityRepository = nosdnedgeEntityRepository;
    }

    /**
     * Runs with order 0 among the after-context hooks and builds one Nosdnedge per stored entity.
     */
    @AfterContextInitialization
    @Order(0)
    public void afterContextInitialization() {
        for (NosdnedgeEntity nosdnedgeEntity : nosdnedgeEntityRepository.findAll()) {
            nosdnedges.add(Nosdnedge.create(nosdnedgeEntity));
        }
    }

    @Override
    public Set<Nosdnedge> getNosdnedges() {
        // Returns the live set, not a copy, so callers that iterate it must hold the lock on this
        // repository.
        return nosdnedges;
    }

    @Override
    public boolean addNosdnedge(Nosdnedge nosdnedge) {
        // Returns false, and leaves the set unchanged, when an equal nosdnedge is already present.
        return getNosdnedges().add(nosdnedge);
    }

    @Override
    public boolean removeNosdnedge(Nosdnedge nosdnedge) {
        return getNosdnedges().remove(nosdnedge);
    }

    @Override
    public boolean hasNosdnedge(Nosdnedge nosdnedge) {
        return getNosdnedges().contains(nosdnedge);
    }

    @Override
    public Nosdnedge getNosdnedge(NosdnedgeEntity nosdnedgeEntity) {
        // Matches by name only and returns the first match in HashSet iteration order, or null if
        // there is none.
        for (Nosdnedge nosdnedge : getNosdnedges()) {
            if (nosdnedgeEntity.getName().equals(nosdnedge.getName())) {
                return nosdnedge;
            }
        }

        return null;
    }

    @Override
    public Nosdnedge getNosdnedgeByName(String name) {
        for (Nosdnedge nosdnedge : getNosdnedges()) {
            if (nosdnedge.getName().equals(name)) {
                return nosdnedge;
            }
        }

        return null;
    }

    @Override
    public Nosdnedge getNosdnedgeByConnectionPoint(ConnectionPoint connectionPoint) {
        // Returns the first nosdnedge whose connection points include the given point, or null. If
        // two edges shared a point, which one is returned would depend on HashSet order.
        for (Nosdnedge nosdnedge : getNosdnedges()) {
            for (ConnectionPoint nosdnedgeConnectionPoint : nosdnedge.getConnectionPoints()) {
                if (nosdnedgeConnectionPoint.equals(connectionPoint)) {
                    return nosdnedge;
                }
            }
        }

        return null;
    }

}
