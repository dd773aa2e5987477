/*
 * Models a device attached to switches through several connection points, one marked main and one
 * active. create builds it from a NosdnedgeEntity by querying the database for links whose first
 * device is that entity, turning each link's second-side switch dpid and port into a
 * ConnectionPoint and marking the one whose link id matches the entity's main link. Identity rests
 * only on id, so equals and hashCode ignore name and connection points.
 */
package com.beltalio.spear.businesslogic.topology.model;

import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.NosdnedgeEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.springproxy.SpearSpringProxy;

import java.util.HashSet;
import java.util.Set;

public class Nosdnedge {

    private Long                    id;
    private String                  name;
    private Set<ConnectionPoint>    connectionPoints;
    private ConnectionPoint         mainConnectionPoint;
    private ConnectionPoint         activeConnectionPoint;

    public Nosdnedge(Set<ConnectionPoint> connectionPoints, ConnectionPoint mainConnectionPoint) {
        this.connectionPoints = connectionPoints;
        this.mainConnectionPoint = mainConnectionPoint;
        // A new instance starts with its active point equal to the main one;
        // setActiveConnectionPoint is what moves it.
        this.activeConnectionPoint = mainConnectionPoint;
    }
    
    public Nosdnedge(Nosdnedge ne) {
        this.id = ne.id;
        this.name = ne.name;
        // The set is a new HashSet, but it holds the same ConnectionPoint objects as the source.
        this.connectionPoints = new HashSet<>(ne.connectionPoints);
        this.mainConnectionPoint = ne.mainConnectionPoint;
        this.activeConnectionPoint = ne.activeConnectionPoint;
    }
    
    public Nosdnedge copy() {
        return new Nosdnedge(this);
    }

    public static Nosdnedge create(NosdnedgeEntity nosdnedgeEntity) {
        Set<ConnectionPoint> connectionPoints = new HashSet<>();
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        dqd.addFilter("firstDeviceEntity", FilterOperator.EQ, nosdnedgeEntity);
        ConnectionPoint mainConnectionPoint = null;
        // Each link's second device must be a SwitchEntity, since the cast fails otherwise; equal
        // (dpid, port) pairs from different links collapse into one set element.
        for (LinkEntity linkEntity : SpearSpringProxy.getDBS().search(LinkEntity.class, dqd)) {
                SwitchEntity switchEntity = (SwitchEntity) linkEntity.getSecondDeviceEntity();
            BigPortNumber port = BigPortNumber.bpn(linkEntity.getSecondPort());
            ConnectionPoint cp = new ConnectionPoint(switchEntity.getDpid(), port);
            connectionPoints.add(cp);
            // The entity's main link must be non-null; if no fetched link has its id,
            // mainConnectionPoint stays null and so does the active point.
            if (nosdnedgeEntity.getMainLink().getId().equals(linkEntity.getId())) {
                mainConnectionPoint = cp;
            }
        }
        Nosdnedge nosdnedge = new Nosdnedge(connectionPoints, mainConnectionPoint);
        // Id and name are set after construction because the constructor takes only the connection
        // points.
        nosdnedge.setId(nosdnedgeEntity.getId());
        nosdnedge.setName(nosdnedgeEntity.getName());
        return nosdnedge;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Nosdnedge nosdnedge = (Nosdnedge) o;

        return id != null ? id.equals(nosdnedge.id) : nosdnedge.id == null;

    }

    @Override
    public int hashCode() {
        // Using only id keeps the hash consistent with equals; id must be non-null here.
        int result = id.hashCode();
        result = 31 * result;
        return result;
    }

    @Override
    public String toString() {
        return "Nosdnedge{" +
                "id=" + id +
                ", name=" + name +
                ", connectionPoints=" + connectionPoints +
                ", mainConnectionPoint=" + mainConnectionPoint +
                '}';
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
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

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores the given set itself without copying, so later changes to that set show through this
     * object.
     */
    public void setConnectionPoints(Set<ConnectionPoint> connectionPoints) {
        this.connectionPoints = connectionPoints;
    }

    public void setMainConnectionPoint(ConnectionPoint mainConnectionPoint) {
        this.mainConnectionPoint = mainConnectionPoint;
    }

    public void setActiveConnectionPoint(ConnectionPoint activeConnectionPoint) {
        this.activeConnectionPoint = activeConnectionPoint;
    }
}
