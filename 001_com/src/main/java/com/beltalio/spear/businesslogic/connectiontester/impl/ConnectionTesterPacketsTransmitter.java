/*
 * Sends one ICMP echo request to each configured target of every router that is eligible. Each
 * request is injected at the router's active attachment point. Before each send, it records a
 * sample under the router's ICMP identifier and a fresh sequence number, so that
 * ConnectionTesterServiceImpl can match the reply later. sendPacketsToTargets is called by the
 * scheduler once a second, inside the repository lock.
 */
package com.beltalio.spear.businesslogic.connectiontester.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.connectiontester.model.ConnectionTestSample;
import com.beltalio.spear.businesslogic.connectiontester.model.RouterConnectionTestInfo;
import com.beltalio.spear.businesslogic.packettransmitter.api.PacketTransmitterService;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.ConnectionTestTargetEntity;
import com.beltalio.spear.domain.entity.RouterEntity;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConnectionTesterPacketsTransmitter {

    private static final Logger log = LoggerFactory.getLogger(ConnectionTesterPacketsTransmitter.class);

    private final DatabaseService databaseService;
    private final TopologyService topologyService;
    private RoutersRepository routersRepository;
    private final PacketTransmitterService packetTransmitterService;
    private final ConnectionTesterRepository connectionTesterRepository;

    @Autowired
    public ConnectionTesterPacketsTransmitter(DatabaseService databaseService, TopologyService topologyService, PacketTransmitterService packetTransmitterService, ConnectionTesterRepository connectionTesterRepository, RoutersRepository routersRepository) {
        this.databaseService = databaseService;
        this.topologyService = topologyService;
        this.packetTransmitterService = packetTransmitterService;
        this.connectionTesterRepository = connectionTesterRepository;
        this.routersRepository = routersRepository;
    }

    /**
     * A router is skipped when its entity has testing off, when the topology marks it inactive, or
     * when it has no active connection point; every other router gets one ping per target entity.
     */
    public void sendPacketsToTargets(){

        //send packets
        List<RouterEntity> routers = databaseService.getAll(RouterEntity.class);
        for (RouterEntity routerEntity : routers) {
            // The in-memory Router is looked up by MAC because the topology check and the
            // attachment point both need it rather than the entity.
            Router router = routersRepository.getRouterByMacAddress(routerEntity.getMacAddress());//TODO: try to use entities only
            // The entity flag is checked first, so the topology is not queried for routers whose
            // testing is disabled.
            if (!routerEntity.isConnectionTestActive() || !topologyService.isRouterActive(router)) {
                continue;
            }

            MacAddress routerMacAddress = router.getMacAddress();
            IpAddress sourceIpAddress = routerEntity.getConnectionTestSource();

            ConnectionPoint routerActiveConnectionPoint = router.getActiveConnectionPoint();
            // A router with no known attachment point cannot be reached on any switch port, so it
            // is skipped before any sequence number is used.
            if (routerActiveConnectionPoint == null){
                continue;
            }
            DataPathId dpid = routerActiveConnectionPoint.getDpid();
            BigPortNumber port = routerActiveConnectionPoint.getPort();
            // The info is created on first use with the next free identifier, so a router keeps
            // the same identifier for as long as its info stays in the repository.
            RouterConnectionTestInfo routerConnectionTestInfo = connectionTesterRepository.getRouterConnectionTestInfo(routerMacAddress);
            int icmpIdentifier = routerConnectionTestInfo.getIcmpIdentifier();
            Set<ConnectionTestTargetEntity> connectionTestTargetEntities = routerEntity.getConnectionTestTargetEntities();
            for (ConnectionTestTargetEntity connectionTestTargetEntity : connectionTestTargetEntities) {
                IpAddress destinationIpAddress = connectionTestTargetEntity.getIp();

                // Each target gets its own sequence number, so the pair of identifier and sequence
                // in a reply points back to this one sample through getConnectionTestSample.
                int icmpSequence = routerConnectionTestInfo.getNextIcmpSequenceAndIncrementOrResetIt();
                //save meta details about samples, so we can figure out later from the reply if it is late
                ConnectionTestSample sample = new ConnectionTestSample();
                // The sample keeps the router's configured maximum latency, so that later checks
                // judge this ping against the limit that applied when it was sent.
                sample.setMaxLatency(routerEntity.getConnectionTestMaxLatency());
                sample.setDestinationAddress(destinationIpAddress);
                sample.setSequence(icmpSequence);
                // The sample is stored before the ping leaves. Replies are matched under the same
                // repository lock the scheduler holds here, so they are handled only after this
                // pass ends, and they find the sample.
                routerConnectionTestInfo.addSample(sample);

                // The frame goes out on the router's port of that switch, addressed to the router
                // MAC and the target IP, with the switch MAC and the router's test source IP as
                // sender. The reply therefore comes back to the test source IP, which is the
                // address registerReply checks.
                packetTransmitterService.sendPing(dpid, port, routerMacAddress, destinationIpAddress, dpid.getMacAddress(), sourceIpAddress, icmpIdentifier, icmpSequence);
            }

        }
    }

}
