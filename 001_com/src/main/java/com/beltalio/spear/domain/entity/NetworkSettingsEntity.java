/*
 * Persists network-wide settings in the network_settings table: an active flag, a traffic-blocking
 * flag, a reference to a main TreeEntity and two host limits. Every scalar field is a primitive,
 * so a new instance starts with false and 0 until the setters change them.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "network_settings")
public class NetworkSettingsEntity extends BaseEntity {
    private boolean active;
    private boolean blockTraffic;
    /**
     * mainTree is many-to-one, so several settings rows may point at the same tree; it stays null
     * until setMainTree is called.
     */
    @ManyToOne
    private TreeEntity mainTree;
    /**
     * Both limits are plain ints with no range check here; unlike the Integer hostLimit of
     * PortEntity they cannot be null, so an unset limit reads as 0.
     */
    private int hostLimit;
    private int hostLimitPerPort;

    public TreeEntity getMainTree() {
        return mainTree;
    }

    public void setMainTree(TreeEntity mainTree) {
        this.mainTree = mainTree;
    }

    public boolean isBlockTraffic() {
        return blockTraffic;
    }

    public void setBlockTraffic(boolean blockTraffic) {
        this.blockTraffic = blockTraffic;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getHostLimit() {
        return hostLimit;
    }

    public void setHostLimit(int hostLimit) {
        this.hostLimit = hostLimit;
    }

    public int getHostLimitPerPort() {
        return hostLimitPerPort;
    }

    public void setHostLimitPerPort(int hostLimitPerPort) {
        this.hostLimitPerPort = hostLimitPerPort;
    }

    @Override
    public String toString() {
        return "NetworkSettingsEntity{" +
                "active=" + active +
                ", blockTraffic=" + blockTraffic +
                ", mainTree=" + mainTree +
                ", hostLimit=" + hostLimit +
                ", hostLimitPerPort=" + hostLimitPerPort +
                '}';
    }
}
