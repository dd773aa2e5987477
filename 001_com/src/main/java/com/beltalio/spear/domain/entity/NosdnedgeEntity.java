/*
 * A DeviceEntity subtype stored in its own nosdnedges table, holding a one-to-one mainLink and the
 * set of LinkEntity rows whose firstDeviceEntity is this device.
 */
package com.beltalio.spear.domain.entity;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "nosdnedges")
public class NosdnedgeEntity extends DeviceEntity {
    @OneToOne
    private LinkEntity mainLink;
    /**
     * mappedBy makes LinkEntity.firstDeviceEntity the owning side, so changing this set alone does
     * not update the database.
     */
    @OneToMany(mappedBy = "firstDeviceEntity")
    private Set<LinkEntity> links;

    public LinkEntity getMainLink() {
        return mainLink;
    }

    public Set<LinkEntity> getLinks() {
        return links;
    }

    public void setMainLink(LinkEntity mainLink) {
        this.mainLink = mainLink;
    }

    public void setLinks(Set<LinkEntity> links) {
        this.links = links;
    }

}
