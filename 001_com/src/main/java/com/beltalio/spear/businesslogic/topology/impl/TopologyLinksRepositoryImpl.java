/*
 * Answers link queries against the topology held by TopologyRepository. It returns all links, the
 * tree links of every cluster, and secondary links computed as all links minus tree links. It also
 * checks whether a link exists and finds a link joining two sub-topologies. getLinkInfo reads port
 * speed and load for a link's second endpoint from DeviceInfoProvider. The secondary-link set is
 * changed through addSecondaryLink and removeSecondaryLink, which publish an application event
 * only when that set actually changes. Each query reads the repository's state at call time.
 */
package com.beltalio.spear.businesslogic.topology.impl;

import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.businesslogic.deviceinfoprovider.api.DeviceInfoProvider;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.PortInfo;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.SwitchInfo;
import com.beltalio.spear.businesslogic.topology.api.TopologyLinksRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologyRepository;
import com.beltalio.spear.businesslogic.topology.model.Cluster;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.LinkInfo;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.event.TopologyLinkEvent;
import com.beltalio.spear.domain.event.enums.TopologyLinkEventType;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class TopologyLinksRepositoryImpl implements TopologyLinksRepository {

    @Autowired
    private DeviceInfoProvider deviceInfoProvider;

    @Autowired
    private TopologyRepository topologyRepository;
    
    @Autowired
    private ApplicationEventPublisher publisher;

    @Override
    public Set<TopologyLink> getAllLinks() {

        return topologyRepository.getEntireTopology().getLinks();
    }

    @Override
    public Set<TopologyLink> getAllTreeLinks() {
        Set<TopologyLink> result = new HashSet<>();
        // Takes the union of each cluster's tree links; a link present in more than one tree
        // appears once.
        for (Cluster cluster : topologyRepository.getClustersDatabase().getClusters()) {
            result.addAll(cluster.getTreeTopology().getLinks());
        }
        return result;
    }

    @Override
    public Set<TopologyLink> getAllSecondaryLinks() {
        // Computed on each call from the entire topology, not from the set that addSecondaryLink
        // changes. For example, 5 links of which 3 are tree links leaves 2.
        Set<TopologyLink> result = new HashSet<>();
        // First add all the links
        result.addAll(topologyRepository.getEntireTopology().getLinks());
        // Remove all the tree links
        result.removeAll(this.getAllTreeLinks());
        return result;
    }

    @Override
    public Set<TopologyLink> getTreeLinks(Switch s) {
        // A switch that belongs to no cluster gets an empty set, not null.
        Cluster cluster = topologyRepository.getClustersDatabase().getClusterWithSwitch(s);
        if (cluster != null) {
            return cluster.getTreeTopology().getLinks(s.getDataPathId());
        }
        return new HashSet<>();
    }


    @Override
    public boolean hasLink(TopologyLink topologyLink) {
        // Membership relies on TopologyLink equality against the current entire topology.
        return topologyRepository.getEntireTopology().getLinks().contains(topologyLink);
    }

    @Override
    public TopologyLink findLinkBetweenClusters(Topology t1, Topology t2, Topology entireTopology) {
        // All three topologies are required; any null raises IllegalArgumentException.
        if ((t1 == null) || (t2 == null) || (entireTopology == null)) {
            throw new IllegalArgumentException();
        }
        // For each switch of t1, its links in the entire topology are tested against every switch
        // of t2. The first link touching a t2 switch is returned, or null if none does, and which
        // link wins depends on set iteration order.
        for (Switch s1 : t1.getSwitches()) {
            for (TopologyLink link : entireTopology.getLinks(s1.getDataPathId())) {
                for (Switch s2 : t2.getSwitches()) {
                    if (link.hasSwitch(s2.getDataPathId())) {
                        return link;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public LinkInfo getLinkInfo(LinkEntity topologyLink) {

        // Only the second endpoint is examined, and its device is assumed to be a switch; any
        // other device type makes the cast throw ClassCastException.
        SwitchEntity switchEntity = (SwitchEntity) topologyLink.getSecondDeviceEntity();

        BigPortNumber port = BigPortNumber.valueOf(topologyLink.getSecondPort());
        ConnectionPoint secondConnectionPoint = new ConnectionPoint(switchEntity.getDpid(), port);

        Optional<SwitchInfo> switchInfoOptional = deviceInfoProvider.getSwitchInfo(secondConnectionPoint.getDpid());
        // Returns null when either the switch or that port has no recorded info.
        if (switchInfoOptional.isPresent()) {
            SwitchInfo switchInfo = switchInfoOptional.get();
            Optional<PortInfo> portInfoOptional = switchInfo.getPortInfo(secondConnectionPoint.getPort());
            if (portInfoOptional.isPresent()) {
                PortInfo portInfo = portInfoOptional.get();
                return new LinkInfo(portInfo.getTransferSpeed(), portInfo.getMaxSpeed(), portInfo.getLoad());
            }
        }
        return null;
    }

    @Override
    public void addSecondaryLink(TopologyLink link) {
        // Set.add returns false for a link already present, so adding it again publishes no event.
        if (topologyRepository.getSecondaryLinks().add(link)) {
            publisher.publishEvent(new TopologyLinkEvent(link, TopologyLinkEventType.ADDED_SECONDARY));
        }
    }

    @Override
    public void removeSecondaryLink(TopologyLink link) {
        // Removing a link that is absent leaves the set unchanged and publishes nothing.
        if (topologyRepository.getSecondaryLinks().remove(link)) {
            publisher.publishEvent(new TopologyLinkEvent(link, TopologyLinkEventType.REMOVED_SECONDARY));
        }
    }

    @Override
    public Set<TopologyLink> getLinksContainConnectionPoint(ConnectionPoint connectionPoint) {
        Set<TopologyLink> result = new HashSet<>();
        // A null point yields an empty set instead of an exception.
        if (connectionPoint == null) {
            return result;
        }

        for (TopologyLink topologyLink : this.getAllLinks()) {
            // A link matches when either of its ends equals the point, so each result touches it
            // at one end or both.
            if (connectionPoint.equals(topologyLink.getFirstConnectionPoint()) || connectionPoint.equals(topologyLink.getSecondConnectionPoint())) {
                result.add(topologyLink);
            }
        }
        return result;
    }
}
