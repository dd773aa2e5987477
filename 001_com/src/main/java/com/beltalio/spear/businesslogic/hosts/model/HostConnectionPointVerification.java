/*
 * Records a pending check that the host with a given MAC sits at a new connection point. The
 * constructor stamps startedAt with the current time and leaves receivedResponse false until
 * setReceivedResponse changes it. The MAC, the connection point and the start time have no
 * setters, so they stay fixed after construction.
 */
package com.beltalio.spear.businesslogic.hosts.model;

import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;

import java.util.Date;

public class HostConnectionPointVerification {
    private MacAddress hostMacAddress;
    private ConnectionPoint newConnectionPoint;
    private Date startedAt;
    private boolean receivedResponse;

    public HostConnectionPointVerification(MacAddress hostMacAddress, ConnectionPoint newConnectionPoint) {
        this.hostMacAddress = hostMacAddress;
        this.newConnectionPoint = newConnectionPoint;
        this.startedAt = new Date();
    }

    public MacAddress getHostMacAddress() {
        return hostMacAddress;
    }

    public ConnectionPoint getNewConnectionPoint() {
        return newConnectionPoint;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public boolean receivedResponse() {
        return receivedResponse;
    }

    public void setReceivedResponse(boolean receivedResponse) {
        this.receivedResponse = receivedResponse;
    }
}
