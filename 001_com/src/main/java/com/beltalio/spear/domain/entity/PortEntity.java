/*
 * Persists one numbered port of a required SwitchEntity in the ports table, with a name and a host
 * limit that may be absent and are returned as Optional. The copy constructor, copy and
 * assignValues all go through the same field-copy routine.
 */
package com.beltalio.spear.domain.entity;

import java.util.Optional;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "ports")
public class PortEntity extends BaseEntity {
    @ManyToOne
    @JoinColumn(nullable = false)
    private SwitchEntity switchEntity;

    private long portNumber;
    private String name;
    private Integer hostLimit;

    public PortEntity() {
    }

    public PortEntity(PortEntity other) {
        assignValues(other);
    }

    /**
     * The copy gets the inherited fields of a newly constructed instance, since assignValues does
     * not copy them from this one.
     */
    public PortEntity copy() {
        return new PortEntity(this);
    }

    /**
     * Copies only switchEntity, portNumber, name and hostLimit, leaving inherited fields such as
     * the id untouched; the switch is shared by reference, not cloned. Returns this so that
     * existing.assignValues(edited) can be chained.
     */
    public PortEntity assignValues(PortEntity other) {
        switchEntity = other.switchEntity;
        portNumber = other.portNumber;
        name = other.name;
        hostLimit = other.hostLimit;

        return this;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public SwitchEntity getSwitchEntity() {
        return switchEntity;
    }

    public void setSwitchEntity(SwitchEntity switchEntity) {
        this.switchEntity = switchEntity;
    }

    public long getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(long portNumber) {
        this.portNumber = portNumber;
    }

    /**
     * A null limit becomes Optional.empty(), so callers must handle the absent case, while
     * setHostLimit still accepts null.
     */
    public Optional<Integer> getHostLimit() {
        return Optional.ofNullable(hostLimit);
    }

    public void setHostLimit(Integer hostLimit) {
        this.hostLimit = hostLimit;
    }

    @Override
    public String toString() {
        return "PortEntity{" +
                "name='" + name + '\'' +
                ", switchEntity=" + switchEntity +
                ", portNumber=" + portNumber +
                ", hostLimit=" + hostLimit +
                '}';
    }
}
