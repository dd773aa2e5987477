/*
 * Persists a pairing of two NetworkEntity rows in the host_isolations table, each side a
 * many-to-one reference, so one network may take part in many pairs. The id printed by toString is
 * inherited from BaseEntity.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "host_isolations")
public class HostIsolationEntity extends BaseEntity {
    /**
     * Nothing here orders the two sides or compares them, so the pairs (A, B) and (B, A) are
     * stored as separate rows.
     */
    @ManyToOne
    private NetworkEntity firstNetwork;
    @ManyToOne
    private NetworkEntity secondNetwork;

    /**
     * No-argument constructor that JPA uses to instantiate the entity before filling its fields.
     */
    public HostIsolationEntity() {
    }

    public HostIsolationEntity(NetworkEntity firstNetwork, NetworkEntity secondNetwork) {
        this.firstNetwork = firstNetwork;
        this.secondNetwork = secondNetwork;
    }


    public NetworkEntity getFirstNetwork() {
        return firstNetwork;
    }

    public void setFirstNetwork(NetworkEntity firstNetwork) {
        this.firstNetwork = firstNetwork;
    }

    public NetworkEntity getSecondNetwork() {
        return secondNetwork;
    }

    public void setSecondNetwork(NetworkEntity secondNetwork) {
        this.secondNetwork = secondNetwork;
    }

    /**
     * Prints both networks through NetworkEntity.toString, so each side shows its name,
     * description, ip and netmask.
     */
    @Override
    public String toString() {
        return "HostIsolationEntity{" +
                "id=" + id +
                ", firstNetwork=" + firstNetwork +
                ", secondNetwork=" + secondNetwork +
                '}';
    }
}
