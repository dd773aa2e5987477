/*
 * Contract for saving, fetching, paged searching and deleting wanbalancer records exchanged as
 * DTOs; ids are primitive long, so get and delete cannot be called with a null id.
 */
package com.beltalio.spear.businesslogic.wanbalancers.api;

import com.beltalio.spear.domain.dto.WanbalancerDTO;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface WanbalancersManager {
    WanbalancerDTO saveWanbalancer(WanbalancerDTO WanbalancerDTO);
    WanbalancerDTO getWanbalancer(long id);
    Page<WanbalancerDTO> searchWanbalancers(String name, Pageable pageable);
    void deleteWanbalancer(long id);
}
