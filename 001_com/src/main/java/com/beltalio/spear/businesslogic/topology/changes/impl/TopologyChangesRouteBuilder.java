/*
 * Wires three in-memory Camel routes into a loop. Batches sent to vm:topology-changes are merged
 * by the aggregation strategy and released to vm:process once the body's completed flag is true.
 * There they are applied on one thread by the processor, then forwarded to the configured junction
 * endpoint, and vm:junction feeds back into vm:topology-changes.
 */
package com.beltalio.spear.businesslogic.topology.changes.impl;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TopologyChangesRouteBuilder extends RouteBuilder {

    @Value("${topology.changes.aggregation.endpoint}")
    private String aggregationEndpoint;

    @Value("${topology.changes.processing.endpoint}")
    private String processingEndpoint;

    @Value("${topology.changes.junction.endpoint}")
    private String junctionEndpoint;

    private final TopologyChangesAggregationStrategy topologyChangesAggregationStrategy;
    private final TopologyChangesProcessor topologyChangesProcessor;

    @Autowired
    public TopologyChangesRouteBuilder(TopologyChangesAggregationStrategy topologyChangesAggregationStrategy, TopologyChangesProcessor topologyChangesProcessor) {
        this.topologyChangesAggregationStrategy = topologyChangesAggregationStrategy;
        this.topologyChangesProcessor = topologyChangesProcessor;
    }

    @Override
    public void configure() throws Exception {
        from("vm:topology-changes")
            .threads(10, 20)
            .aggregate(constant(true), topologyChangesAggregationStrategy)
            .completionPredicate(simple("${body.completed}"))
            .to("vm:process");

        from("vm:process")
            .threads(1)
            .bean(topologyChangesProcessor,"processTopologyChanges(${body.aggregationResult})")
            .to(junctionEndpoint);

        from("vm:junction")
            .to("vm:topology-changes");
    }
}
