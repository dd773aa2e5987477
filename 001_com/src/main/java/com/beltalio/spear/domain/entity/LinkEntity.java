/*
 * Persists a link between two devices and their port numbers in the links table, with both device
 * references required by non-null join columns. The kind of link is decided only by the type of
 * the first device, RouterEntity or NosdnedgeEntity, and the typed getters return null when it
 * doesn't match. createdOn is set by the prePersist callback and has no setter, and
 * stateChangeCount can only grow through incrementStateChangeCount.
 */
package com.beltalio.spear.domain.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "links")
public class LinkEntity extends BaseEntity {
    private String name;
    private String description;

    @ManyToOne
    @JoinColumn(nullable = false)
    private DeviceEntity firstDeviceEntity;
    /**
     * Ports are primitive long, so an unset port reads as 0 rather than null.
     */
    private long firstPort;

    @ManyToOne
    @JoinColumn(nullable = false)
    private DeviceEntity secondDeviceEntity;
    private long secondPort;

    /**
     * Starts at 0 for a new link; each incrementStateChangeCount adds one, and past
     * Integer.MAX_VALUE the int wraps to a negative value.
     */
    private int stateChangeCount;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;

    public DeviceEntity getFirstDeviceEntity() {
        return firstDeviceEntity;
    }

    public void setFirstDeviceEntity(DeviceEntity firstDeviceEntity) {
        this.firstDeviceEntity = firstDeviceEntity;
    }

    public long getFirstPort() {
        return firstPort;
    }

    public void setFirstPort(long firstPort) {
        this.firstPort = firstPort;
    }

    public DeviceEntity getSecondDeviceEntity() {
        return secondDeviceEntity;
    }

    public void setSecondDeviceEntity(DeviceEntity secondDeviceEntity) {
        this.secondDeviceEntity = secondDeviceEntity;
    }

    public long getSecondPort() {
        return secondPort;
    }

    public void setSecondPort(long secondPort) {
        this.secondPort = secondPort;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStateChangeCount() {
        return stateChangeCount;
    }

    public void incrementStateChangeCount() {
        stateChangeCount++;
    }

    /**
     * Only firstDeviceEntity is examined, so a link whose router is the second device is not
     * reported as a router link.
     */
    public boolean isRouterLink() {
        return getFirstDeviceEntity() instanceof RouterEntity;
    }

    /**
     * The isRouterLink check guards the cast, so a first device of another type yields null
     * instead of a ClassCastException.
     */
    public RouterEntity getRouter() {
        if (!isRouterLink()) {
            return null;
        }
        return (RouterEntity) getFirstDeviceEntity();
    }

    public boolean isNosdnedgeLink() {
        return getFirstDeviceEntity() instanceof NosdnedgeEntity;
    }

    public NosdnedgeEntity getNosdnedge() {
        if (!isNosdnedgeLink()) {
            return null;
        }
        return (NosdnedgeEntity) getFirstDeviceEntity();
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    /**
     * JPA calls this before the insert, so createdOn records the moment the entity is first
     * persisted.
     */
    @PrePersist
    public void prePersist() {
        createdOn = new Date();
    }

    /**
     * description, stateChangeCount and createdOn are not included in the string.
     */
    @Override
    public String toString() {
        return "LinkEntity{" +
                "firstDeviceEntity=" + firstDeviceEntity +
                ", firstPort=" + firstPort +
                ", secondDeviceEntity=" + secondDeviceEntity +
                ", secondPort=" + secondPort +
                ", name='" + name + '\'' +
                '}';
    }
}
