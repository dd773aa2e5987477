/*
 * Keeps stored isolation rules between network pairs and the isolation flows that FlowService
 * installs for them in step. Each rule is a HostIsolationEntity naming two networks, and each
 * network is reduced to an IpAddressGroup built from its IP and netmask before flows are added or
 * removed. Flows are reinstalled for all rules at startup, and for a single switch when it reports
 * READY. They are also changed whenever a rule is set or cleared, or a network it uses is removed
 * or re-addressed.
 */
package com.beltalio.spear.businesslogic.hostsisolations.networks.impl;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.flow.api.FlowService;
import com.beltalio.spear.businesslogic.hostsisolations.networks.api.HostIsolationsService;
import com.beltalio.spear.dao.repository.api.HostIsolationEntityRepository;
import com.beltalio.spear.dao.repository.api.NetworkEntityRepository;
import com.beltalio.spear.domain.annotation.AfterSpearStart;
import com.beltalio.spear.domain.dto.HostIsolationDTO;
import com.beltalio.spear.domain.entity.HostIsolationEntity;
import com.beltalio.spear.domain.entity.NetworkEntity;
import com.beltalio.spear.domain.entity.QNetworkEntity;
import com.beltalio.spear.domain.event.DirectSwitchEvent;
import com.beltalio.spear.domain.event.enums.SwitchEventType;
import com.beltalio.spear.domain.model.IpAddressGroup;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.data.domain.Sort;

public class HostIsolationsServiceImpl implements HostIsolationsService {

    private final HostIsolationEntityRepository hostIsolationEntityRepository;
    private final NetworkEntityRepository networkEntityRepository;
    private final FlowService flowService;

    public HostIsolationsServiceImpl(HostIsolationEntityRepository hostIsolationEntityRepository,
                                     NetworkEntityRepository networkEntityRepository,
                                     FlowService flowService) {
        this.hostIsolationEntityRepository = hostIsolationEntityRepository;
        this.networkEntityRepository = networkEntityRepository;
        this.flowService = flowService;
    }

    /**
     * Puts back the flows for every stored rule, presumably because rules outlive the flows on the
     * switches.
     */
    @AfterSpearStart
    @Order(6)
    public void afterSpearStart() {

        // Restore the hosts isolation flows from the DB.
        List<HostIsolationEntity> allIsolations = this.hostIsolationEntityRepository.findAll();

        allIsolations.forEach((isolation) -> updateFlowForIsolation(isolation, true));
    }

    @Override
    public void updateIsolation(final HostIsolationDTO hostIsolationDTO) {
        HostIsolationEntity hostIsolationEntity;
        // A true isolation flag creates a new entity from the DTO and saves it; a false one loads
        // the stored rule for the DTO's X and Y ids and deletes it.
        if (hostIsolationDTO.getIsolation()) {

            hostIsolationEntity = convertToEntity(hostIsolationDTO);
            hostIsolationEntityRepository.save(hostIsolationEntity);

        } else {

            hostIsolationEntity = hostIsolationEntityRepository.getByNetworks(hostIsolationDTO.getX(), hostIsolationDTO.getY());
            hostIsolationEntityRepository.delete(hostIsolationEntity);

        }

        // The deleted entity still holds its two networks, which is enough to compute the groups
        // whose flows are removed.
        updateFlowForIsolation(hostIsolationEntity, hostIsolationDTO.getIsolation());
    }

    private void updateFlowForIsolation(HostIsolationEntity hostIsolationEntity, boolean isolated) {
        NetworkEntity firstNetwork = hostIsolationEntity.getFirstNetwork();
        NetworkEntity secondNetwork = hostIsolationEntity.getSecondNetwork();

        IpAddressGroup firstGroup = networkEntityToIpGroup(firstNetwork);
        IpAddressGroup secondGroup = networkEntityToIpGroup(secondNetwork);

        if (isolated) {
            flowService.addHostsIsolationFlows(firstGroup, secondGroup);
        } else {
            flowService.removeHostsIsolationFlows(firstGroup, secondGroup);
        }
    }

    @Override
    public List<HostIsolationDTO> getAllIsolations() {
        List<HostIsolationEntity> allIsolations = this.hostIsolationEntityRepository.findAll();

        return allIsolations.stream().map(this::convertToDTO).collect(Collectors.toList());
    }

    @Override
    public void removeIsolationsForNetwork(NetworkEntity networkEntity) {

        // Flows are removed before the rows are deleted, because each removal reads the networks
        // from the entity.
        List<HostIsolationEntity> allIsolations = this.hostIsolationEntityRepository.getByNetwork(networkEntity.getId());

        // Remove the isolation flows of each isolation.
        allIsolations.forEach((isolation) -> updateFlowForIsolation(isolation, false));

        // Remove all the isolations.
        this.hostIsolationEntityRepository.delete(allIsolations);

    }

    @Override
    public void updateIsolationsForNetwork(NetworkEntity networkEntity, IpAddressGroup newGroup) {

        // oldGroup is read from networkEntity, so that entity must still hold its old IP and
        // netmask; otherwise no side would match oldGroup and the flows would be re-added
        // unchanged.
        List<HostIsolationEntity> allIsolations = this.hostIsolationEntityRepository.getByNetwork(networkEntity.getId());

        IpAddressGroup oldGroup = networkEntityToIpGroup(networkEntity);

        allIsolations.forEach((isolation) -> {

            // Remove the old flow and replace it with a new updated flow.
            updateFlowForIsolation(isolation, false);

            IpAddressGroup firstGroup = networkEntityToIpGroup(isolation.getFirstNetwork());
            IpAddressGroup secondGroup = networkEntityToIpGroup(isolation.getSecondNetwork());

            if (firstGroup.equals(oldGroup)) {
                firstGroup = newGroup;
            }

            if (secondGroup.equals(oldGroup)) {
                secondGroup = newGroup;
            }

            // Now we'll do the actual update.
            this.flowService.addHostsIsolationFlows(firstGroup, secondGroup);
        });

    }

    @Order(3)
    @EventListener
    public void onDirectSwitchEvent(DirectSwitchEvent directSwitchEvent) {
        // Events marked as triggered by the controller are ignored; only READY events are acted
        // on.
        if (!directSwitchEvent.isTriggeredByController()) {

            switch (directSwitchEvent.getSwitchEventType()) {
                case READY:
                    if (directSwitchEvent.getSwitchEventType().equals(SwitchEventType.READY)) {

                        // Installs the flow for every stored rule on the one switch that became
                        // ready, rather than on all switches.
                        DataPathId dpid = directSwitchEvent.getDataPathId();

                        List<HostIsolationEntity> allIsolations = this.hostIsolationEntityRepository.findAll();

                        allIsolations.forEach((isolation) -> {
                            IpAddressGroup firstGroup = networkEntityToIpGroup(isolation.getFirstNetwork());
                            IpAddressGroup secondGroup = networkEntityToIpGroup(isolation.getSecondNetwork());

                            this.flowService.addHostsIsolationFlow(dpid, firstGroup, secondGroup);
                        });

                    }
                    break;
            }

        }
    }

    private HostIsolationEntity convertToEntity(HostIsolationDTO hostIsolationDTO) {
        return convertToEntity(hostIsolationDTO, new HostIsolationEntity());
    }

    private HostIsolationEntity convertToEntity(HostIsolationDTO hostIsolationDTO, HostIsolationEntity hostIsolationEntity) {

        // A homo-network rule names one network for both sides and isolates hosts within that
        // network.
        if (hostIsolationDTO.isHomoNetwork()) {

            NetworkEntity network = networkEntityRepository.getOne(hostIsolationDTO.getX());
            hostIsolationEntity.setFirstNetwork(network);
            hostIsolationEntity.setSecondNetwork(network);

        } else {

            // Both networks are fetched sorted by ascending id, so the lower id always becomes the
            // first network whatever the order of X and Y; X=7 with Y=3 gives first 3, second 7.
            // If fewer than two networks are found, the second next() throws
            // NoSuchElementException.
            Iterable<NetworkEntity> networksIterable
                    = networkEntityRepository.findAll(QNetworkEntity.networkEntity.id.in(hostIsolationDTO.getX(), hostIsolationDTO.getY()),
                    new Sort(new Sort.Order(Sort.Direction.ASC, "id")));

            Iterator<NetworkEntity> iterator = networksIterable.iterator();

            hostIsolationEntity.setFirstNetwork(iterator.next());
            hostIsolationEntity.setSecondNetwork(iterator.next());

        }

        return hostIsolationEntity;
    }

    private HostIsolationDTO convertToDTO(HostIsolationEntity hostIsolationEntity) {
        HostIsolationDTO hostIsolationDTO = new HostIsolationDTO();

        hostIsolationDTO.setId(hostIsolationEntity.getId());
        hostIsolationDTO.setX(hostIsolationEntity.getFirstNetwork().getId());
        hostIsolationDTO.setY(hostIsolationEntity.getSecondNetwork().getId());
        // Only stored rules exist, so every converted rule reports isolation as true; the DTO's
        // false value is used only as a removal request.
        hostIsolationDTO.setIsolation(true);

        return hostIsolationDTO;
    }

    private IpAddressGroup networkEntityToIpGroup(NetworkEntity networkEntity) {
        // Groups are compared with equals in updateIsolationsForNetwork, so two networks with the
        // same IP and netmask count as the same group.
        return new IpAddressGroup(networkEntity.getIp(), networkEntity.getNetmask());
    }

}
