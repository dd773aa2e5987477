/*
 * Holds the isolation repository and the flow service supplied by HostIsolationsConfiguration, and
 * exposes a hook marked @AfterSpearStart with @Order(7), one step after the order-6 hook of
 * HostIsolationsServiceImpl.
 */
package com.beltalio.spear.businesslogic.hostsisolations.networks.impl;

import com.beltalio.spear.businesslogic.flow.api.FlowService;
import com.beltalio.spear.dao.repository.api.HostIsolationEntityRepository;
import com.beltalio.spear.domain.annotation.AfterSpearStart;

import org.springframework.core.annotation.Order;

public class HostIsolationsFlowsKeeper {

    private final HostIsolationEntityRepository hostIsolationEntityRepository;
    private final FlowService flowService;

    public HostIsolationsFlowsKeeper(HostIsolationEntityRepository hostIsolationEntityRepository,
                                     FlowService flowService) {
        this.hostIsolationEntityRepository = hostIsolationEntityRepository;
        this.flowService = flowService;
    }

    @AfterSpearStart
    @Order(7)
    public void afterSpearStart() {

    }
}
