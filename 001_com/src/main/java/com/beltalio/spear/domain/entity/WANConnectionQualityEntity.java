/*
 * Records one integer quality reading for a router in the wan_connection_qualities table, stamped
 * with the moment the object was created. There are no setters, so after construction the values
 * change only when the persistence provider loads a row.
 */
package com.beltalio.spear.domain.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Entity class to keep WAN connection quality of routers.
 */
@Entity
@Table(name = "wan_connection_qualities")
public class WANConnectionQualityEntity extends BaseEntity {

    /**
     * Required and fetched eagerly, so loading a reading also loads its router, and a reading
     * without a router cannot be saved.
     */
    @ManyToOne(optional = false, fetch = FetchType.EAGER)
    private RouterEntity routerEntity;

    private int quality;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date time;

    public WANConnectionQualityEntity() {
        // required by persistence provider
    }

    public WANConnectionQualityEntity(RouterEntity routerEntity, int quality) {
        this.routerEntity = routerEntity;
        this.quality = quality;
        // Takes the time from the system clock at construction, which keeps the non-null time
        // column satisfied.
        this.time = new Date();
    }

    public RouterEntity getRouterEntity() {
        return routerEntity;
    }

    /**
     * Returns the stored int widened to float, e.g. 73 becomes 73.0.
     */
    public float getQuality() {
        return quality;
    }

    public Date getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "WANConnectionQualityEntity{" +
                "routerEntity=" + routerEntity +
                ", quality=" + quality +
                ", time=" + time +
                '}';
    }
}
