package com.beltalio.spear.domain.entity;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Stored attributes of one host, found by its MAC address. The switch and port say where the host
 * was last connected; switchEntity is null (and port 0) while it is not connected.
 */
@Entity
@Table(name = "hosts")
public class HostEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private MacAddress mac;

    private String name;

    private String customName;

    @ManyToOne
    private SwitchEntity switchEntity;

    private long port;

    private boolean important;

    private boolean banned;

    private boolean whitelist;

    private boolean showOnTopo;

    private boolean allowStaticIp;

    /**
     * Also set in bulk by DatabaseService.updateHostsLastSeen.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastSeen;

    private IpAddress dhcpIp;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dhcpTimeout;

    private boolean useIndicatedTree;

    @ManyToOne
    private TreeEntity indicatedTree;

    /**
     * Position on the topology view.
     */
    private Integer x;

    private Integer y;

    public MacAddress getMac() {
        return mac;
    }

    public void setMac(MacAddress mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public SwitchEntity getSwitchEntity() {
        return switchEntity;
    }

    public void setSwitchEntity(SwitchEntity switchEntity) {
        this.switchEntity = switchEntity;
    }

    public long getPort() {
        return port;
    }

    public void setPort(long port) {
        this.port = port;
    }

    public boolean isImportant() {
        return important;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public boolean isOnWhitelist() {
        return whitelist;
    }

    public void setWhitelist(boolean whitelist) {
        this.whitelist = whitelist;
    }

    public boolean showOnTopo() {
        return showOnTopo;
    }

    public void setShowOnTopo(boolean showOnTopo) {
        this.showOnTopo = showOnTopo;
    }

    public boolean allowStaticIp() {
        return allowStaticIp;
    }

    public void setAllowStaticIp(boolean allowStaticIp) {
        this.allowStaticIp = allowStaticIp;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public IpAddress getDhcpIp() {
        return dhcpIp;
    }

    public void setDhcpIp(IpAddress dhcpIp) {
        this.dhcpIp = dhcpIp;
    }

    public Date getDhcpTimeout() {
        return dhcpTimeout;
    }

    public void setDhcpTimeout(Date dhcpTimeout) {
        this.dhcpTimeout = dhcpTimeout;
    }

    public boolean getUseIndicatedTree() {
        return useIndicatedTree;
    }

    public void setUseIndicatedTree(boolean useIndicatedTree) {
        this.useIndicatedTree = useIndicatedTree;
    }

    public TreeEntity getIndicatedTree() {
        return indicatedTree;
    }

    public void setIndicatedTree(TreeEntity indicatedTree) {
        this.indicatedTree = indicatedTree;
    }

    public Integer getX() {
        return x;
    }

    public void setX(Integer x) {
        this.x = x;
    }

    public Integer getY() {
        return y;
    }

    public void setY(Integer y) {
        this.y = y;
    }
}
