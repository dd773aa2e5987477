/*
 * Persists a named network in the networks table, defined by an address and netmask of the
 * IpAddress type from com.hp.util.ip, and optionally pointing at a TreeEntity. The
 * useIndicatedTree flag sits beside that many-to-one reference, and each is set independently of
 * the other. The four-argument constructor fills only name, description and addressing, leaving
 * the tree null and the flag false.
 */
package com.beltalio.spear.domain.entity;

import com.hp.util.ip.IpAddress;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "networks")
public class NetworkEntity extends BaseEntity {
    private String name;
    private String description;
    private IpAddress ip;
    private IpAddress netmask;
    @ManyToOne
    private TreeEntity indicatedTree;
    /**
     * Stored as a primitive boolean while the accessors use Boolean: the getter autoboxes, and
     * setUseIndicatedTree(null) throws NullPointerException when unboxing.
     */
    private boolean useIndicatedTree;

    public NetworkEntity() {
    }

    public NetworkEntity(String name, String description, IpAddress ip, IpAddress netmask) {
        this.name = name;
        this.description = description;
        this.ip = ip;
        this.netmask = netmask;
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

    public IpAddress getIp() {
        return ip;
    }

    public void setIp(IpAddress ip) {
        this.ip = ip;
    }

    public IpAddress getNetmask() {
        return netmask;
    }

    public void setNetmask(IpAddress netmask) {
        this.netmask = netmask;
    }

    public TreeEntity getIndicatedTree() {
        return indicatedTree;
    }

    public void setIndicatedTree(TreeEntity indicatedTree) {
        this.indicatedTree = indicatedTree;
    }

    public Boolean getUseIndicatedTree() {
        return useIndicatedTree;
    }

    public void setUseIndicatedTree(Boolean useIndicatedTree) {
        this.useIndicatedTree = useIndicatedTree;
    }

    /**
     * The tree reference and flag are not printed, so toString does not touch the indicatedTree
     * association.
     */
    @Override
    public String toString() {
        return "NetworkEntity{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", ip=" + ip +
                ", netmask=" + netmask +
                '}';
    }
}
