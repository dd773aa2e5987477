/*
 * Holds one router's addresses, the switch ports it attaches to, and its blocking, connection-test
 * and tree settings. The static create builds it from a RouterEntity: it queries stored links
 * whose first device is that router, turns each link into a ConnectionPoint on the far switch, and
 * marks the one that matches the entity's main link. The constructor starts the active connection
 * point at the main one, and setters can change it later. Copies get their own sets but share the
 * address and connection point objects. Equality and hashing rest on the MAC address alone.
 */
package com.beltalio.spear.businesslogic.topology.model;

import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.domain.entity.ConnectionTestTargetEntity;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.springproxy.SpearSpringProxy;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class Router {

    private Long id;
    private String name;
    private IpAddress ipAddress;
    private MacAddress macAddress;
    /**
     * The switch-side points, one per stored link from this router when built by create; the copy
     * constructor needs this to be non-null.
     */
    private Set<ConnectionPoint> connectionPoints;
    private ConnectionPoint mainConnectionPoint;
    /**
     * Starts equal to mainConnectionPoint in the primary constructor and differs only after
     * setActiveConnectionPoint is called.
     */
    private ConnectionPoint activeConnectionPoint;
    private boolean totalBlocking;
    private boolean connectionTestActive;
    private int connectionTestMaxLatency;
    private IpAddress connectionTestSource;
    /**
     * Starts empty, so a router whose connection test is off returns an empty set rather than
     * null, unless a setter stores null.
     */
    private Set<IpAddress> connectionTestDesintations = new HashSet<>();
    private boolean useIndicatedTree;
    /**
     * Boxed Longs whose getters turn null into 0; create stores 0 when the entity has no indicated
     * tree.
     */
    private Long indicatedTree;
    private Long currentTree;

    public Router(IpAddress ipAddress, MacAddress macAddress, Set<ConnectionPoint> connectionPoints, ConnectionPoint mainConnectionPoint) {
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.connectionPoints = connectionPoints;
        this.mainConnectionPoint = mainConnectionPoint;
        this.activeConnectionPoint = mainConnectionPoint;
    }

    public Router(Router router) {
        this.id = router.id;
        this.name = router.name;
        this.ipAddress = router.ipAddress;
        this.macAddress = router.macAddress;
        // Fresh sets keep adds or removes on the copy from changing the source router's sets; the
        // ConnectionPoint and address objects inside them are the same instances.
        this.connectionPoints = new HashSet<>(router.connectionPoints);
        this.mainConnectionPoint = router.mainConnectionPoint;
        this.activeConnectionPoint = router.activeConnectionPoint;
        this.totalBlocking = router.totalBlocking;
        this.connectionTestActive = router.connectionTestActive;
        this.connectionTestMaxLatency = router.connectionTestMaxLatency;
        this.connectionTestSource = router.connectionTestSource;
        this.connectionTestDesintations = new HashSet<>(router.connectionTestDesintations);
        this.useIndicatedTree = router.useIndicatedTree;
        this.indicatedTree = router.indicatedTree;
        this.currentTree = router.currentTree;
    }

    public Router copy() {
        return new Router(this);
    }

    public static Router create(RouterEntity routerEntity) {
        Set<ConnectionPoint> connectionPoints = new HashSet<>();
        // Selects links whose firstDeviceEntity is this router entity, so only links that start at
        // the router become connection points.
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        dqd.addFilter("firstDeviceEntity", FilterOperator.EQ, routerEntity);
        ConnectionPoint mainConnectionPoint = null;
        LinkEntity routerMainLink = routerEntity.getMainLink();
        for (LinkEntity linkEntity : SpearSpringProxy.getDBS().search(LinkEntity.class, dqd)) {
            // The second device is cast to SwitchEntity, so a stored link from this router to
            // anything other than a switch fails here with ClassCastException.
            SwitchEntity switchEntity = (SwitchEntity) linkEntity.getSecondDeviceEntity();
            BigPortNumber port = BigPortNumber.bpn(linkEntity.getSecondPort());
            ConnectionPoint cp = new ConnectionPoint(switchEntity.getDpid(), port);
            connectionPoints.add(cp);
            // The main point is matched by link id; if the entity has no main link, or no found
            // link has its id, mainConnectionPoint stays null and so does the active point.
            if (routerMainLink != null) {
                if (routerEntity.getMainLink().getId().equals(linkEntity.getId())) {
                    mainConnectionPoint = cp;
                }
            }
        }

        Router router = new Router(routerEntity.getIpAddress(), routerEntity.getMacAddress(), connectionPoints, mainConnectionPoint);

        router.setId(routerEntity.getId());
        router.setTotalBlocking(routerEntity.isTotalBlocking());
        router.setConnectionTestActive(routerEntity.isConnectionTestActive());
        router.setConnectionTestMaxLatency(routerEntity.getConnectionTestMaxLatency());
        router.setName(routerEntity.getName());

        // Source and destinations are read only when the test is active; otherwise the source
        // stays null and the destinations stay the empty initial set.
        if (router.isConnectionTestActive()) {
            router.setConnectionTestSource(routerEntity.getConnectionTestSource());
            // Collecting into a set merges targets that share an IP, so two such targets give one
            // destination.
            Set<IpAddress> testDestinations = routerEntity.getConnectionTestTargetEntities().stream()
                    .map(ConnectionTestTargetEntity::getIp).collect(Collectors.toSet());
            router.setConnectionTestDesintations(testDestinations);
        }

        TreeEntity treeEntity = routerEntity.getIndicatedTree();
        // A missing tree maps to 0, the same value getIndicatedTree returns for null.
        router.setIndicatedTree(treeEntity != null ? treeEntity.getId().longValue() : 0L);
        router.setUseIndicatedTree(routerEntity.getUseIndicatedTree());
        return router;
    }

    public boolean getUseIndicatedTree() {
        return useIndicatedTree;
    }

    public void setUseIndicatedTree(boolean useIndicatedTree) {
        this.useIndicatedTree = useIndicatedTree;
    }

    public Long getIndicatedTree() {
        // A router built with the constructor and no setter call yields 0 here rather than null.
        return indicatedTree == null ? 0L : indicatedTree.longValue();
    }

    public void setIndicatedTree(Long indicatedTree) {
        this.indicatedTree = indicatedTree;
    }

    public Long getCurrentTree() {
        // create never sets currentTree, so a freshly built router reports 0 until setCurrentTree
        // is called.
        return currentTree == null ? 0L : currentTree.longValue();
    }

    public void setCurrentTree(Long currentTree) {
        this.currentTree = currentTree;
    }

    public Long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Router router = (Router) o;
        // Routers that differ in id, IP or connection points but share a MAC count as the same in
        // sets; macAddress must be non-null for this and for hashCode.
        return macAddress.equals(router.macAddress);
    }

    @Override
    public int hashCode() {
        return macAddress.hashCode();
    }

    @Override
    public String toString() {
        // Name, blocking flag, active point and tree fields are left out of this text.
        return "Router{" +
                "id=" + id +
                ", ipAddress=" + ipAddress +
                ", macAddress=" + macAddress +
                ", connectionPoints=" + connectionPoints +
                ", mainConnectionPoint=" + mainConnectionPoint +
                ", connectionTestActive=" + connectionTestActive +
                ", connectionTestMaxLatency=" + connectionTestMaxLatency +
                ", connectionTestSource=" + connectionTestSource +
                ", connectionTestDesintations=" + connectionTestDesintations +
                '}';
    }

    public String getName() {
        return name;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    public Set<ConnectionPoint> getConnectionPoints() {
        return connectionPoints;
    }

    public ConnectionPoint getMainConnectionPoint() {
        return mainConnectionPoint;
    }

    public ConnectionPoint getActiveConnectionPoint() {
        return activeConnectionPoint;
    }

    public boolean isTotalBlocking() {
        return totalBlocking;
    }

    public boolean isConnectionTestActive() {
        return connectionTestActive;
    }

    public int getConnectionTestMaxLatency() {
        return connectionTestMaxLatency;
    }

    public IpAddress getConnectionTestSource() {
        return connectionTestSource;
    }

    public Set<IpAddress> getConnectionTestDesintations() {
        return connectionTestDesintations;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMacAddress(MacAddress macAddress) {
        this.macAddress = macAddress;
    }

    public void setConnectionPoints(Set<ConnectionPoint> connectionPoints) {
        this.connectionPoints = connectionPoints;
    }

    public void setMainConnectionPoint(ConnectionPoint mainConnectionPoint) {
        this.mainConnectionPoint = mainConnectionPoint;
    }

    public void setActiveConnectionPoint(ConnectionPoint activeConnectionPoint) {
        this.activeConnectionPoint = activeConnectionPoint;
    }

    public void setTotalBlocking(boolean totalBlocking) {
        this.totalBlocking = totalBlocking;
    }

    public void setConnectionTestActive(boolean connectionTestActive) {
        this.connectionTestActive = connectionTestActive;
    }

    public void setConnectionTestMaxLatency(int connectionTestMaxLatency) {
        this.connectionTestMaxLatency = connectionTestMaxLatency;
    }

    public void setConnectionTestSource(IpAddress connectionTestSource) {
        this.connectionTestSource = connectionTestSource;
    }

    public void setConnectionTestDesintations(Set<IpAddress> connectionTestDesintations) {
        // Stores the given set itself, so later changes to the caller's set show through this
        // router.
        this.connectionTestDesintations = connectionTestDesintations;
    }
}
