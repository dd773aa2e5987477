/*
 * Contract for isolation rules between pairs of networks: set or clear one rule from a DTO, list
 * the stored rules, and drop or re-target every rule that references a network when that network
 * is removed or its address range changes.
 */
package com.beltalio.spear.businesslogic.hostsisolations.networks.api;

import com.beltalio.spear.domain.dto.HostIsolationDTO;
import com.beltalio.spear.domain.entity.NetworkEntity;
import com.beltalio.spear.domain.model.IpAddressGroup;

import java.util.List;

public interface HostIsolationsService {
    void updateIsolation(HostIsolationDTO hostIsolationDTO);

    List<HostIsolationDTO> getAllIsolations();

    void removeIsolationsForNetwork(NetworkEntity networkEntity);

    void updateIsolationsForNetwork(NetworkEntity networkEntity, IpAddressGroup newGroup);
}
