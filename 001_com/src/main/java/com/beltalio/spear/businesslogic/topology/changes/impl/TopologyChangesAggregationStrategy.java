/*
 * Camel aggregation step that folds incoming topology-change messages into one running
 * TopologyChangesAggregate carried on the exchange body. Each call reads the accumulated aggregate
 * from the previous exchange and merges a TopologyChanges body into it through
 * TopologyChangesAggregator. It then writes the aggregate onto the newest exchange, which Camel
 * hands back as the old exchange on the next call.
 */
package com.beltalio.spear.businesslogic.topology.changes.impl;

import com.beltalio.spear.businesslogic.topology.model.TopologyChanges;
import com.beltalio.spear.businesslogic.topology.model.TopologyChangesAggregate;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.processor.aggregate.AggregationStrategy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TopologyChangesAggregationStrategy implements AggregationStrategy
{
    @Autowired
    private TopologyChangesAggregator topologyChangesAggregator;

    @Override
    public Exchange aggregate(Exchange oldExchange,
                              Exchange newExchange)
    {
        TopologyChangesAggregate aggregation;
        // Camel passes a null old exchange for the first message of a group, so a fresh empty
        // aggregate with previousDone false starts the accumulation.
        if (oldExchange == null)
        {
            aggregation = new TopologyChangesAggregate(new TopologyChanges(),
                                                       false);
        }
        else
        {
            Message oldIn = oldExchange.getIn();
            aggregation = oldIn.getBody(TopologyChangesAggregate.class);
        }
        Message newIn = newExchange.getIn();
        Object newPart = newIn.getBody();
        if (newPart instanceof TopologyChanges)
        {
            topologyChangesAggregator.aggregate(aggregation.getAggregationResult(),
                                                (TopologyChanges) newPart);
        }
        else if (newPart instanceof TopologyChangesAggregate)
        {
            // An aggregate arriving as the body is not merged; it only sets previousDone on the
            // running aggregate. A body of any other type leaves the aggregate untouched.
            aggregation.setPreviousDone(true);
        }
        newIn.setBody(aggregation);
        return newExchange;
    }
}
