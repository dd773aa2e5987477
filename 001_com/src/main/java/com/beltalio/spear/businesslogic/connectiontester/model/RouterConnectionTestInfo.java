/*
 * Groups the probes sent toward one router, keyed by its MAC address and an ICMP identifier, and
 * issues the sequence numbers for new probes. Samples sit in a linked list in the order they were
 * added. Equality and hash code use the MAC and identifier only, so adding or removing samples
 * does not change how the object behaves as a map key or set element.
 */
package com.beltalio.spear.businesslogic.connectiontester.model;

import com.hp.util.ip.MacAddress;

import java.util.LinkedList;
import java.util.List;

public class RouterConnectionTestInfo {

    private MacAddress routerMacAddress;
    private List<ConnectionTestSample> samples;
    private int icmpIdentifier;
    private int nextIcmpSequence = 1;

    public RouterConnectionTestInfo(MacAddress routerMacAddress, int icmpIdentifier) {
        this.routerMacAddress = routerMacAddress;
        this.samples = new LinkedList<>();
        this.icmpIdentifier = icmpIdentifier;
    }

    /**
     * Returns 1 through 5000 in turn: after 5000 is returned the counter holds 5001, which the
     * next call resets so that call returns 1.
     */
    public int getNextIcmpSequenceAndIncrementOrResetIt() {
        if (nextIcmpSequence > 5000)
            nextIcmpSequence = 1;

        return nextIcmpSequence++;
    }

    public MacAddress getRouterMacAddress() {
        return routerMacAddress;
    }

    public void setRouterMacAddress(MacAddress routerMacAddress) {
        this.routerMacAddress = routerMacAddress;
    }

    public int getIcmpIdentifier() {
        return icmpIdentifier;
    }

    public List<ConnectionTestSample> getSamples() {
        return samples;
    }

    public void addSample(ConnectionTestSample connectionTestSample) {
        samples.add(connectionTestSample);
    }

    public void removeSample(ConnectionTestSample connectionTestSample) {
        // Removes the first sample whose sequence matches, since sample equality ignores every
        // other field.
        samples.remove(connectionTestSample);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RouterConnectionTestInfo that = (RouterConnectionTestInfo) o;

        if (icmpIdentifier != that.icmpIdentifier) return false;
        return routerMacAddress.equals(that.routerMacAddress);
    }

    @Override
    public int hashCode() {
        int result = routerMacAddress.hashCode();
        result = 31 * result + icmpIdentifier;
        return result;
    }

    @Override
    public String toString() {
        return "RouterConnectionTestInfo{" +
                "routerMacAddress=" + routerMacAddress +
                ", samples=" + samples +
                ", icmpIdentifier=" + icmpIdentifier +
                '}';
    }
}
