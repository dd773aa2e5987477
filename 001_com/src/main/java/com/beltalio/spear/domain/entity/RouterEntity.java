/*
 * JPA entity for a router device stored in the routers table. To the device supertype it adds
 * addresses, a main link, tree selection flags, its links and connection-test settings with their
 * targets and quality samples. Targets load eagerly and quality samples lazily, and both are
 * removed along with the router. The class holds state only; its accessors read and write fields
 * without checks.
 */
package com.beltalio.spear.domain.entity;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "routers")
public class RouterEntity
        extends DeviceEntity {

    private MacAddress macAddress;

    private IpAddress ipAddress;

    /**
     * One-to-one with no mappedBy, so the router is the owning side and its row holds the link
     * key.
     */
    @OneToOne
    private LinkEntity mainLink;

    private boolean totalBlocking;

    /**
     * Many routers may point at the same tree; the key column sits in the routers table.
     */
    @ManyToOne
    private TreeEntity indicatedTree;

    private boolean useIndicatedTree;

    /**
     * Inverse side of LinkEntity.firstDeviceEntity: the link rows own the relation, so changing
     * this set alone does not change what is stored.
     */
    @OneToMany(mappedBy = "firstDeviceEntity")
    private Set<LinkEntity> links;

    private boolean connectionTestActive;
    private int connectionTestMaxLatency;
    /**
     * Loaded together with the router and deleted with it through CascadeType.REMOVE.
     */
    @OneToMany(mappedBy = "routerEntity", fetch = FetchType.EAGER, cascade = CascadeType.REMOVE)
    private Set<ConnectionTestTargetEntity> connectionTestTargetEntities;
    /**
     * Loaded on first access instead of with the router; removal cascades as for the targets.
     */
    @OneToMany(mappedBy = "routerEntity", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private Set<WANConnectionQualityEntity> wanConnectionQualityEntities;
    /** Source address for the connection test. */
    private IpAddress connectionTestSource;

    public int getConnectionTestMaxLatency() {
        return connectionTestMaxLatency;
    }


    public TreeEntity getIndicatedTree() {
        return indicatedTree;
    }

    public void setIndicatedTree(TreeEntity indicatedTree) {
        this.indicatedTree = indicatedTree;
    }

    /**
     * Boxes the primitive field, so it never returns null.
     */
    public Boolean getUseIndicatedTree() {
        return useIndicatedTree;
    }

    /**
     * Unboxes the argument, so passing null throws NullPointerException.
     */
    public void setUseIndicatedTree(Boolean useIndicatedTree) {
        this.useIndicatedTree = useIndicatedTree;
    }

    @Override
    public String toString() {
        // Prints only the ids of the indicated tree and main link, or null when unset, and reads
        // none of the sets, so no collection is loaded.
        return "routerEntity: " +
                " id="+id +
                " mac="+macAddress +
                " inicatedTree="+ (indicatedTree!=null?indicatedTree.getId():null) +
                " useIndicatedTree="+ useIndicatedTree +
                " totalBlocking="+ totalBlocking +
                " mainLink="+ (mainLink!=null?mainLink.getId():null);
    }


    public MacAddress getMacAddress() {
        return macAddress;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public LinkEntity getMainLink() {
        return mainLink;
    }

    public boolean isTotalBlocking() {
        return totalBlocking;
    }

    public Set<LinkEntity> getLinks() {
        return links;
    }

    public boolean isConnectionTestActive() {
        return connectionTestActive;
    }

    public Set<ConnectionTestTargetEntity> getConnectionTestTargetEntities() {
        return connectionTestTargetEntities;
    }

    public Set<WANConnectionQualityEntity> getWanConnectionQualityEntities() {
        return wanConnectionQualityEntities;
    }

    public IpAddress getConnectionTestSource() {
        return connectionTestSource;
    }

    public void setMacAddress(MacAddress macAddress) {
        this.macAddress = macAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMainLink(LinkEntity mainLink) {
        this.mainLink = mainLink;
    }

    public void setTotalBlocking(boolean totalBlocking) {
        this.totalBlocking = totalBlocking;
    }

    public void setLinks(Set<LinkEntity> links) {
        this.links = links;
    }

    public void setConnectionTestActive(boolean connectionTestActive) {
        this.connectionTestActive = connectionTestActive;
    }

    /**
     * No range check; any int, including zero or a negative value, is stored as the maximum
     * latency.
     */
    public void setConnectionTestMaxLatency(int connectionTestMaxLatency) {
        this.connectionTestMaxLatency = connectionTestMaxLatency;
    }


    public void setConnectionTestTargetEntities(Set<ConnectionTestTargetEntity> connectionTestTargetEntities) {
        this.connectionTestTargetEntities = connectionTestTargetEntities;
    }

    public void setWanConnectionQualityEntities(Set<WANConnectionQualityEntity> wanConnectionQualityEntities) {
        this.wanConnectionQualityEntities = wanConnectionQualityEntities;
    }

    public void setConnectionTestSource(IpAddress connectionTestSource) {
        this.connectionTestSource = connectionTestSource;
    }
}
