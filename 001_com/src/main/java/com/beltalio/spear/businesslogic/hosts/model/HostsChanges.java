/*
 * Describes a partial update to hosts: the targets are picked either by a predicate or by a list
 * of MAC addresses, and each Host field has a matching Change recording whether it was set. Each
 * constructor sets only one of the two targeting fields and leaves the other null. Setters go
 * through Change.setValue, so only the fields touched are flagged and null can be an explicit new
 * value. Getters hand out the Change objects themselves, so whoever applies the update can call
 * consumeIfChanged field by field.
 */
package com.beltalio.spear.businesslogic.hosts.model;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang.time.DateUtils;

public class HostsChanges {
    /**
     * Null when the object was built from MAC addresses; a reader must check which of this and
     * macAddresses is set.
     */
    private Predicate<Host> predicate;
    private List<MacAddress> macAddresses;
    /**
     * Every Change is created eagerly, so these getters never return null; a field never set
     * reports changed false with a null value.
     */
    private Change<IpAddress> ipAddress = new Change<>();
    private Change<Boolean> hasIpFromDhcp = new Change<>();
    private Change<Integer> vlan = new Change<>();
    private Change<Date> lastResponse = new Change<>();
    private Change<Date> lastRequest = new Change<>();
    private Change<Boolean> implemented = new Change<>();
    private Change<Boolean> connected = new Change<>();

    private Change<Long> indicatedTree = new Change<>();
    private Change<Boolean> useIndicatedTree = new Change<>();
    private Change<Long> currentTree = new Change<>();

    private Change<ConnectionPoint> connectionPoint = new Change<>();
    private Change<Date> clearPassRefreshDate = new Change<>();
    private Change<ObjectNode> clearPassData = new Change<>();
    private Change<Boolean> storedInDatabase = new Change<>();

    private Change<String> name = new Change<>();
    private Change<String> customName = new Change<>();
    private Change<Boolean> important = new Change<>();
    private Change<Boolean> banned = new Change<>();
    private Change<Boolean> whitelist = new Change<>();
    private Change<Boolean> showOnTopo = new Change<>();
    private Change<Boolean> allowStaticIp = new Change<>();
    private Change<Date> lastSeen = new Change<>();

    private Change<Date> dhcpDate = new Change<>();
    private Change<Date> dhcpTimeout = new Change<>();
    private Change<IpAddress> dhcpIp = new Change<>();

    private Change<Integer> x = new Change<>();
    private Change<Integer> y = new Change<>();

    /**
     * Leaves macAddresses null; the predicate is stored as given.
     */
    public HostsChanges(Predicate<Host> hostPredicate) {
        predicate = hostPredicate;
    }

    /**
     * Keeps the caller's list reference, so later edits to that list show up here.
     */
    public HostsChanges(List<MacAddress> macAddresses) {
        this.macAddresses = macAddresses;
    }

    /**
     * Builds a fresh one-element list, which later calls can still add to through getMacAddresses.
     */
    public HostsChanges(MacAddress macAddress) {
        macAddresses = new ArrayList<>();
        macAddresses.add(macAddress);
    }

    public Predicate<Host> getPredicate() {
        return predicate;
    }

    public List<MacAddress> getMacAddresses() {
        return macAddresses;
    }

    public Change<IpAddress> getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        // Passing null still marks the field changed, which is how an update can clear the host's
        // address.
        this.ipAddress.setValue(ipAddress);
    }

    public Change<Boolean> getHasIpFromDhcp() {
        return hasIpFromDhcp;
    }

    public void setHasIpFromDhcp(Boolean hasIpFromDhcp) {
        // A Boolean wrapper rather than boolean, so null can be recorded as a change as well.
        this.hasIpFromDhcp.setValue(hasIpFromDhcp);
    }

    public Change<Integer> getVlan() {
        return vlan;
    }

    public void setVlan(Integer vlan) {
        this.vlan.setValue(vlan);
    }

    public Change<Date> getLastResponse() {
        return lastResponse;
    }

    public void setLastResponse(Date lastResponse) {
        this.lastResponse.setValue(lastResponse);
    }

    public Change<Date> getLastRequest() {
        return lastRequest;
    }

    public void setLastRequest(Date lastRequest) {
        this.lastRequest.setValue(lastRequest);
    }

    public Change<Boolean> getImplemented() {
        return implemented;
    }

    public void setImplemented(Boolean implemented) {
        this.implemented.setValue(implemented);
    }

    public Change<Boolean> getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected.setValue(connected);
    }

    public Change<Long> getIndicatedTree() {
        return indicatedTree;
    }

    public void setIndicatedTree(Long indicatedTree) {
        // Host's getter later turns a null tree into 0L, so setting null here and setting 0L read
        // the same through Host.
        this.indicatedTree.setValue(indicatedTree);
    }

    public Change<Boolean> getUseIndicatedTree() {
        return useIndicatedTree;
    }

    public void setUseIndicatedTree(Boolean useIndicatedTree) {
        this.useIndicatedTree.setValue(useIndicatedTree);
    }

    public Change<Long> getCurrentTree() {
        return currentTree;
    }

    public void setCurrentTree(Long currentTree) {
        this.currentTree.setValue(currentTree);
    }

    public Change<ConnectionPoint> getConnectionPoint() {
        return connectionPoint;
    }

    public void setConnectionPoint(ConnectionPoint connectionPoint) {
        // Stored by reference; nothing here copies the ConnectionPoint the way Host.assignValues
        // does.
        this.connectionPoint.setValue(connectionPoint);
    }

    public Change<Date> getClearPassRefreshDate() {
        return clearPassRefreshDate;
    }

    public void setClearPassRefreshDate(Date clearPassRefreshDate) {
        this.clearPassRefreshDate.setValue(clearPassRefreshDate);
    }

    public Change<ObjectNode> getClearPassData() {
        return clearPassData;
    }

    public void setClearPassData(ObjectNode clearPassData) {
        // The ObjectNode is kept as given, without deepCopy, so edits to it before the update is
        // applied change what gets applied.
        this.clearPassData.setValue(clearPassData);
    }

    public Change<String> getName() {
        return name;
    }

    public void setName(String name) {
        this.name.setValue(name);
    }

    public Change<String> getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName.setValue(customName);
    }

    public Change<Boolean> getImportant() {
        return important;
    }

    public void setImportant(Boolean important) {
        this.important.setValue(important);
    }

    public Change<Boolean> getBanned() {
        return banned;
    }

    public void setBanned(Boolean banned) {
        this.banned.setValue(banned);
    }

    public Change<Boolean> getWhitelist() {
        return whitelist;
    }

    public void setWhitelist(Boolean whitelist) {
        this.whitelist.setValue(whitelist);
    }

    public Change<Boolean> getShowOnTopo() {
        return showOnTopo;
    }

    public void setShowOnTopo(Boolean showOnTopo) {
        this.showOnTopo.setValue(showOnTopo);
    }

    public Change<Boolean> getAllowStaticIp() {
        return allowStaticIp;
    }

    public void setAllowStaticIp(Boolean allowStaticIp) {
        this.allowStaticIp.setValue(allowStaticIp);
    }

    public Change<Boolean> getStoredInDatabase() {
        return storedInDatabase;
    }

    public void setStoredInDatabase(Boolean storedInDatabase) {
        this.storedInDatabase.setValue(storedInDatabase);
    }

    public Change<Date> getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen.setValue(lastSeen);
    }

    public Change<Date> getDhcpDate() {
        return dhcpDate;
    }

    public void setDhcpDate(Date dhcpDate) {
        this.dhcpDate.setValue(dhcpDate);
    }

    public void setDhcpDateToNow() {
        // The time is taken when this method runs, not when the update is applied to a host.
        dhcpDate.setValue(Calendar.getInstance().getTime());
    }

    public Change<Date> getDhcpTimeout() {
        return dhcpTimeout;
    }

    public void setDhcpTimeout(Date dhcpTimeout) {
        // A null argument resolves to this overload, since null cannot be an int.
        this.dhcpTimeout.setValue(dhcpTimeout);
    }

    public void setDhcpTimeout(int addSeconds) {
        // Computes the current time plus addSeconds: 30 gives a moment thirty seconds after the
        // call, and a negative value gives a past moment.
        this.dhcpTimeout.setValue(DateUtils.addSeconds(new Date(), addSeconds));
    }

    public Change<IpAddress> getDhcpIp() {
        return dhcpIp;
    }

    public void setDhcpIp(IpAddress dhcpIp) {
        this.dhcpIp.setValue(dhcpIp);
    }

    public Change<Integer> getX() {
        return x;
    }

    public void setX(final Integer x) {
        this.x.setValue(x);
    }

    public Change<Integer> getY() {
        return y;
    }

    public void setY(final Integer y) {
        this.y.setValue(y);
    }

    /**
     * Leaves out the predicate, the three tree fields, storedInDatabase, lastSeen, x and y, so
     * changes to those do not appear in this text.
     */
    @Override
    public String toString() {
        return "HostsChanges{" +
                "macAddresses=" + macAddresses +
                ", ipAddress=" + ipAddress +
                ", hasIpFromDhcp=" + hasIpFromDhcp +
                ", vlan=" + vlan +
                ", lastResponse=" + lastResponse +
                ", lastRequest=" + lastRequest +
                ", implemented=" + implemented +
                ", connected=" + connected +
                ", connectionPoint=" + connectionPoint +
                ", clearPassRefreshDate=" + clearPassRefreshDate +
                ", clearPassData=" + clearPassData +
                ", name=" + name +
                ", customName=" + customName +
                ", important=" + important +
                ", banned=" + banned +
                ", whitelist=" + whitelist +
                ", showOnTopo=" + showOnTopo +
                ", allowStaticIp=" + allowStaticIp +
                ", dhcpIp=" + dhcpIp +
                ", dhcpTimeout=" + dhcpTimeout +
                ", dhcpDate=" + dhcpDate +
                '}';
    }
}
