/*
 * Holds the in-memory state shared by the connection tester classes: one test-info record per
 * router, with its ICMP identifier and samples, plus the set of source IPs that have flows, plus
 * an identifier counter. The class does no locking of its own. The scheduler and the service
 * implementation both synchronize on this instance before reading or changing it. A lookup by MAC
 * creates a missing record; a lookup by identifier does not.
 */
package com.beltalio.spear.businesslogic.connectiontester.impl;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.connectiontester.model.ConnectionTestSample;
import com.beltalio.spear.businesslogic.connectiontester.model.RouterConnectionTestInfo;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConnectionTesterRepository {

    /**
     * This list is searched linearly. It holds at most one record per router MAC, because records
     * are created only when a lookup by MAC finds none.
     */
    private final List<RouterConnectionTestInfo> infos = new ArrayList<>();
    private final Set<IpAddress> connectionTesterPingSources = new HashSet<>();
    /**
     * Identifiers start at 1 and go up by one for each new record, and the code never hands out a
     * removed record's identifier again.
     */
    private int lastIdentifier = 1;
    private final RoutersRepository routersRepository;

    @Autowired
    public ConnectionTesterRepository(RoutersRepository routersRepository) {
        this.routersRepository = routersRepository;
    }


    /**
     * The live set is returned, not a copy; ConnectionTesterFlowsKeeper adds to it and removes
     * from it.
     */
    public Set<IpAddress> getConnectionTesterPingSources() {
        return connectionTesterPingSources;
    }

    /**
     * Returns the existing record for the MAC or creates one. For example, the first router seen
     * gets identifier 1 and the next new router gets 2, while repeated calls for the first router
     * return the same object.
     */
    public RouterConnectionTestInfo getRouterConnectionTestInfo(MacAddress routerMacAddress) {
        Optional<RouterConnectionTestInfo> optionalInfo = infos.stream().filter(info -> info.getRouterMacAddress().equals(routerMacAddress)).findFirst();
        if (optionalInfo.isPresent()){
            return optionalInfo.get();
        }else{
            RouterConnectionTestInfo routerConnectionTestInfo = new RouterConnectionTestInfo(routerMacAddress, lastIdentifier++);
            infos.add(routerConnectionTestInfo);
            return routerConnectionTestInfo;
        }

    }

    /**
     * Resolves the identifier to a record and then to the first sample with that sequence. It
     * returns null when either is unknown, for example a reply for a router whose record was
     * cleared, or for a sample already purged as expired.
     */
    public ConnectionTestSample getConnectionTestSample(int icmpIdentifier, int icmpSequence) {
        RouterConnectionTestInfo routerConnectionTestInfo = getRouterConnectionTestInfo(icmpIdentifier);
        if (routerConnectionTestInfo != null) {
            Optional<ConnectionTestSample> optionalSample = routerConnectionTestInfo.getSamples().stream().filter(sample -> sample.getSequence() == icmpSequence).findFirst();
            if (optionalSample.isPresent()) {
                return optionalSample.get();
            }
        }

        return null;
    }

    /**
     * Unlike the lookup by MAC, this one never creates a record, so replies carrying unknown
     * identifiers do not add entries.
     */
    private RouterConnectionTestInfo getRouterConnectionTestInfo(int icmpIdentifier) {
        Optional<RouterConnectionTestInfo> optionalInfo = infos.stream().filter(info -> info.getIcmpIdentifier() == icmpIdentifier).findFirst();
        return optionalInfo.orElse(null);
    }

    /**
     * First drops the records of MACs that the routers repository no longer knows, then drops
     * expired samples from the rest. If a dropped router returns later, it gets a new identifier.
     */
    public void clearExpiredSamplesAndNotExistingRoutersInfo() {
        // Removals are collected into a set first and applied afterwards, because removing from
        // the list while streaming over it would fail with a concurrent modification error.
        Set<RouterConnectionTestInfo> infosToRemove = infos.stream().filter(info -> !routersRepository.isRouterMacAddress(info.getRouterMacAddress())).collect(Collectors.toSet());
        for (RouterConnectionTestInfo routerConnectionTestInfo : infosToRemove) {
            infos.remove(routerConnectionTestInfo);
        }

        for (RouterConnectionTestInfo info : infos) {
            Set<ConnectionTestSample> samplesToRemove = info.getSamples().stream().filter(ConnectionTestSample::isExpired).collect(Collectors.toSet());

            // The expired samples are also gathered before removal for the same reason, and they
            // are removed through the record's own removeSample.
            samplesToRemove.forEach(info::removeSample);
        }
    }
}
