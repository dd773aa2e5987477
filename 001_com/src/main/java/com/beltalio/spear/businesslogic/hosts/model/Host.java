/*
 * Models one network host identified by its MAC address: equals and hashCode look only at
 * macAddress, so a host keeps its place in sets and maps however its other state changes. Copies
 * go through assignValues, which builds new Date, ConnectionPoint and JSON objects but shares the
 * address objects and strings. Setters store what they are given without copying, and a few
 * getters turn null into a default. The derived checks combine stored fields with the current
 * clock or configuration.
 */
package com.beltalio.spear.businesslogic.hosts.model;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.utils.datetime.DateUtil;

import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang.time.DateUtils;

public class Host {
    /**
     * Set only by the constructors and assignValues; equals and hashCode call methods on it, so it
     * must be non-null.
     */
    private MacAddress macAddress;
    private IpAddress ipAddress;
    private boolean hasIpFromDhcp;
    /**
     * Read through getDhcpIp, which turns null into IpAddress.UNDETERMINED_IPv4.
     */
    private IpAddress dhcpIp;
    private Date dhcpTimeout;
    /**
     * When null, isReadyToSetStaticIp answers true at once.
     */
    private Date dhcpDate;
    private int vlan;
    /**
     * This and lastRequest feed isArpPending, which needs both to be non-null.
     */
    private Date lastResponse;
    private Date lastRequest;
    private boolean implemented;
    private boolean connected;

    private boolean useIndicatedTree;
    /**
     * Both tree getters turn null into 0L, so an unset tree and a tree of 0 look the same to
     * callers.
     */
    private Long indicatedTree;
    private Long currentTree;

    private ConnectionPoint connectionPoint;
    private Date clearPassRefreshDate;
    private ObjectNode clearPassData;
    private boolean storedInDatabase;

    private String name;
    private String customName;
    private boolean important;
    private boolean banned;
    private boolean whitelist;
    private boolean showOnTopo;
    private boolean allowStaticIp;
    private Date lastSeen;

    private int x;
    private int y;

    /**
     * Fields start at their defaults and assignValues then fills them from h.
     */
    public Host(Host h) {
        assignValues(h);
    }

    public Host copy() {
        return new Host(this);
    }

    /**
     * Overwrites this host from h and returns this for chaining. Each nullable date,
     * connectionPoint and clearPassData is copied only when h's value is non-null, so reusing an
     * existing host keeps its old value where h has null; a fresh copy just stays null there.
     */
    public Host assignValues(Host h) {
        macAddress = h.macAddress;
        ipAddress = h.ipAddress;
        hasIpFromDhcp = h.hasIpFromDhcp;
        vlan = h.vlan;
        useIndicatedTree = h.useIndicatedTree;
        indicatedTree = h.indicatedTree;
        currentTree = h.currentTree;
        if (h.lastResponse != null) {
            // A new Date from the millis, so later changes to h's Date object do not reach this
            // copy.
            lastResponse = new Date(h.lastResponse.getTime());
        }
        if (h.lastRequest != null) {
            lastRequest = new Date(h.lastRequest.getTime());
        }
        implemented = h.implemented;
        connected = h.connected;
        if (h.connectionPoint != null) {
            // Goes through ConnectionPoint's copy constructor rather than sharing h's instance.
            connectionPoint = new ConnectionPoint(h.connectionPoint);
        }
        if (h.clearPassRefreshDate != null) {
            clearPassRefreshDate = new Date(h.clearPassRefreshDate.getTime());
        }
        if (h.clearPassData != null) {
            // deepCopy keeps JSON edits on either host from showing in the other.
            clearPassData = h.clearPassData.deepCopy();
        }
        storedInDatabase = h.storedInDatabase;
        name = h.name;
        customName = h.customName;
        important = h.important;
        banned = h.banned;
        whitelist = h.whitelist;
        showOnTopo = h.showOnTopo;
        allowStaticIp = h.allowStaticIp;
        if (h.lastSeen != null) {
            lastSeen = new Date(h.lastSeen.getTime());
        }
        // Read from the field, not through getDhcpIp, so a null stays null here instead of
        // becoming UNDETERMINED_IPv4.
        dhcpIp = h.dhcpIp;
        if (h.dhcpTimeout != null) {
            dhcpTimeout = new Date(h.dhcpTimeout.getTime());
        }
        if (h.dhcpDate != null) {
            dhcpDate = new Date(h.dhcpDate.getTime());
        }
        x = h.x;
        y = h.y;
        return this;
    }

    /**
     * Every other field keeps its default: null references, false flags and zero numbers.
     */
    public Host(MacAddress macAddress) {
        this.macAddress = macAddress;
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public boolean hasIpFromDhcp() {
        return hasIpFromDhcp;
    }

    public void setHasIpFromDhcp(boolean hasIpFromDhcp) {
        this.hasIpFromDhcp = hasIpFromDhcp;
    }

    public int getVlan() {
        return vlan;
    }

    public void setVlan(int vlan) {
        this.vlan = vlan;
    }

    public Date getLastResponse() {
        return lastResponse;
    }

    /**
     * Stores the caller's Date reference; unlike assignValues, there is no copy here.
     */
    public void setLastResponse(Date lastResponse) {
        this.lastResponse = lastResponse;
    }

    public Date getLastRequest() {
        return lastRequest;
    }

    public void setLastRequest(Date lastRequest) {
        this.lastRequest = lastRequest;
    }

    public boolean isImplemented() {
        return implemented;
    }

    public void setImplemented(boolean implemented) {
        this.implemented = implemented;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean getUseIndicatedTree() {
        return useIndicatedTree;
    }

    public void setUseIndicatedTree(boolean useIndicatedTree) {
        this.useIndicatedTree = useIndicatedTree;
    }

    public Long getIndicatedTree() {
        // Returning 0L for null lets callers unbox the result without a null check.
        return indicatedTree == null ? 0L : indicatedTree;
    }

    public void setIndicatedTree(Long indicatedTree) {
        this.indicatedTree = indicatedTree;
    }

    public Long getCurrentTree() {
        return currentTree == null ? 0L : currentTree;
    }

    public void setCurrentTree(Long currentTree) {
        this.currentTree = currentTree;
    }

    public Date getClearPassRefreshDate() {
        return clearPassRefreshDate;
    }

    public Optional<ConnectionPoint> getConnectionPoint() {
        // Empty when no connection point has been set.
        return Optional.ofNullable(connectionPoint);
    }

    /**
     * A null argument gives false even when this host has no connection point either; otherwise
     * the argument's equals is compared with the stored point, which may be null.
     */
    public boolean isConnectedToConnectionPoint(ConnectionPoint connectionPoint) {
        if (connectionPoint == null) {
            return false;
        }
        return connectionPoint.equals(this.connectionPoint);
    }

    public void setConnectionPoint(ConnectionPoint connectionPoint) {
        this.connectionPoint = connectionPoint;
    }

    public void setClearPassRefreshDate(Date clearPassRefreshDate) {
        this.clearPassRefreshDate = clearPassRefreshDate;
    }

    public ObjectNode getClearPassData() {
        return clearPassData;
    }

    public void setClearPassData(ObjectNode clearPassData) {
        this.clearPassData = clearPassData;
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

    public boolean isWhitelist() {
        return whitelist;
    }

    public void setWhitelist(boolean whitelist) {
        this.whitelist = whitelist;
    }

    public boolean isShowOnTopo() {
        return showOnTopo;
    }

    public void setShowOnTopo(boolean showOnTopo) {
        this.showOnTopo = showOnTopo;
    }

    public boolean isAllowStaticIp() {
        return allowStaticIp;
    }

    public void setAllowStaticIp(boolean allowStaticIp) {
        this.allowStaticIp = allowStaticIp;
    }

    public boolean isStoredInDatabase() {
        return storedInDatabase;
    }

    public void setStoredInDatabase(boolean storedInDatabase) {
        this.storedInDatabase = storedInDatabase;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public IpAddress getDhcpIp() {
        return dhcpIp == null ? IpAddress.UNDETERMINED_IPv4 : dhcpIp;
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

    public Date getDhcpDate() {
        return dhcpDate;
    }

    public void setDhcpDate(Date dhcpDate) {
        this.dhcpDate = dhcpDate;
    }

    /**
     * The timeout is added in milliseconds: with 30000 configured and dhcpDate 40 s ago the sum
     * lies in the past and the result is true; with dhcpDate 10 s ago it is false.
     */
    public boolean isReadyToSetStaticIp() {
        // Without a DHCP date a static ip may be set at once.
        if (dhcpDate == null) {
            return true;
        } else {
            // Otherwise only once the configured timeout after the DHCP date has passed.
            return DateUtils.addMilliseconds(dhcpDate,
                    SpearConfig.getIgnoreArpAfterDhcpipTimeout()).before(new Date());
        }
    }

    public int getX() {
        return x;
    }

    public void setX(final int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(final int y) {
        this.y = y;
    }

    /**
     * True only for a connected host with both dates set whose gap, as reported by
     * DateUtil.secondsBetweenAbs, is strictly above 35: a reported 36 gives true, 35 gives false.
     */
    public boolean isArpPending() {
        final boolean lastResponseAndRequestNotNull = getLastRequest() != null && getLastResponse() != null;
        return isConnected() && lastResponseAndRequestNotNull
                && DateUtil.secondsBetweenAbs(getLastResponse(), getLastRequest()) > 35;
    }

    /**
     * Example: an important host that is banned but not implemented warns through the first
     * clause; a connected, banned, unimplemented host that is not important does not warn.
     */
    public boolean hasWarning() {
        // If host is important, but is not implemented
        // or if host is connected, is not implemented and is not banned
        // or if host is implemented, but it is banned
        return (important && !implemented) || (connected && !implemented && !banned)
                || (implemented && banned);
    }

    /**
     * getClass is compared rather than instanceof, so an instance of a subclass never equals a
     * plain Host.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Host host = (Host) o;

        return macAddress.equals(host.macAddress);

    }

    /**
     * Matches equals by hashing only the MAC, so changing any other field leaves a stored host
     * findable.
     */
    @Override
    public int hashCode() {
        return macAddress.hashCode();
    }

    /**
     * Prints every field, including the whole clearPassData JSON.
     */
    @Override
    public String toString() {
        return "Host{" +
                "macAddress=" + macAddress +
                ", ipAddress=" + ipAddress +
                ", hasIpFromDhcp=" + hasIpFromDhcp +
                ", vlan=" + vlan +
                ", lastResponse=" + lastResponse +
                ", lastRequest=" + lastRequest +
                ", implemented=" + implemented +
                ", connected=" + connected +
                ", useIndicatedTree=" + useIndicatedTree +
                ", indicatedTree=" + indicatedTree +
                ", currentTree=" + currentTree +
                ", connectionPoint=" + connectionPoint +
                ", clearPassRefreshDate=" + clearPassRefreshDate +
                ", clearPassData=" + clearPassData +
                ", storedInDatabase=" + storedInDatabase +
                ", name='" + name + '\'' +
                ", customName='" + customName + '\'' +
                ", important=" + important +
                ", banned=" + banned +
                ", whitelist=" + whitelist +
                ", showOnTopo=" + showOnTopo +
                ", allowStaticIp=" + allowStaticIp +
                ", lastSeen=" + lastSeen +
                ", dhcpIp=" + dhcpIp +
                ", dhcpTimeout=" + dhcpTimeout +
                ", dhcpDate=" + dhcpDate +
                ", x=" + x +
                ", y=" + y +
                '}';
    }
}
