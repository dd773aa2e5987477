/*
 * Spring configuration that builds the two host-isolation beans from one shared set of
 * collaborators: the isolation repository, the network repository and the flow service. Neither
 * HostIsolationsServiceImpl nor HostIsolationsFlowsKeeper carries a stereotype annotation, so
 * these bean methods are the only route by which they enter the context and have their startup
 * hooks and event listener picked up.
 */
package com.beltalio.spear.businesslogic.hostsisolations.networks;

import com.beltalio.spear.businesslogic.flow.api.FlowService;
import com.beltalio.spear.businesslogic.hostsisolations.networks.api.HostIsolationsService;
import com.beltalio.spear.businesslogic.hostsisolations.networks.impl.HostIsolationsFlowsKeeper;
import com.beltalio.spear.businesslogic.hostsisolations.networks.impl.HostIsolationsServiceImpl;
import com.beltalio.spear.dao.repository.api.HostIsolationEntityRepository;
import com.beltalio.spear.dao.repository.api.NetworkEntityRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HostIsolationsConfiguration {

    private final HostIsolationEntityRepository hostIsolationEntityRepository;
    private final NetworkEntityRepository networkEntityRepository;
    private final FlowService flowService;

    @Autowired
    public HostIsolationsConfiguration(HostIsolationEntityRepository hostIsolationEntityRepository,
                                       NetworkEntityRepository networkEntityRepository,
                                       FlowService flowService) {
        this.hostIsolationEntityRepository = hostIsolationEntityRepository;
        this.networkEntityRepository = networkEntityRepository;
        this.flowService = flowService;
    }

    @Bean
    public HostIsolationsService hostIsolationsService() {
        // Receives both repositories because it has to resolve network ids from DTOs into
        // NetworkEntity objects before it can store an isolation.
        return new HostIsolationsServiceImpl(this.hostIsolationEntityRepository, this.networkEntityRepository, this.flowService);
    }

    @Bean
    public HostIsolationsFlowsKeeper hostIsolationsFlowsKeeper() {
        // Receives the same repository and FlowService instances as the service bean.
        return new HostIsolationsFlowsKeeper(this.hostIsolationEntityRepository, this.flowService);
    }

}
