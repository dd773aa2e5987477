/*
 * Detects topology changes and feeds them into the vm:topology-changes route. A fixed-delay poll,
 * active only between start and stop, diffs the repository topology against a freshly read one and
 * holds back entries whose prerequisites are not yet visible. Controller-triggered link and switch
 * events are sent at once as single-change batches. Initialisation registers the routes and
 * creates the producer template that the poll and both handlers share.
 */
package com.beltalio.spear.businesslogic.topology.changes.scheduler;

import static com.beltalio.spear.utils.log.LogHelper.LogCode.TCC01;
import static com.beltalio.spear.utils.log.LogHelper.LogCode.TCC02;
import static com.beltalio.spear.utils.log.LogHelper.LogCode.TCC03;
import static com.beltalio.spear.utils.log.LogHelper.LogCode.TCC04;
import static com.beltalio.spear.utils.log.LogHelper.LogCode.TCC05;
import static com.beltalio.spear.utils.log.LogHelper.LogCode.TCC06;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.topology.api.TopologyReader;
import com.beltalio.spear.businesslogic.topology.api.TopologyRepository;
import com.beltalio.spear.businesslogic.topology.changes.impl.TopologyChangesRouteBuilder;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.businesslogic.topology.model.TopologyChanges;
import com.beltalio.spear.businesslogic.topology.model.TopologyChangesAggregate;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.event.DirectLinkEvent;
import com.beltalio.spear.domain.event.DirectSwitchEvent;
import com.beltalio.spear.utils.SetUtils;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.camel.ProducerTemplate;
import org.apache.camel.spring.SpringCamelContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class TopologyChangesCheckScheduler {

    private final SpringCamelContext springCamelContext;
    private final TopologyChangesRouteBuilder topologyChangesRouteBuilder;
    private final TopologyReader topologyReader;
    /**
     * Set once in init and used by every send in this class.
     */
    private ProducerTemplate producerTemplate;
    private TopologyRepository topologyRepository;

    @Autowired
    public TopologyChangesCheckScheduler(SpringCamelContext springCamelContext, TopologyChangesRouteBuilder topologyChangesRouteBuilder, TopologyReader topologyReader, TopologyRepository topologyRepository) {
        this.springCamelContext = springCamelContext;
        this.topologyChangesRouteBuilder = topologyChangesRouteBuilder;
        this.topologyReader = topologyReader;
        this.topologyRepository = topologyRepository;
    }

    /**
     * Routes are added before the template is created, and an aggregate wrapping an empty change
     * set is sent before any real changes.
     */
    @PostConstruct
    private void init() {
        try {
            springCamelContext.addRoutes(topologyChangesRouteBuilder);
            producerTemplate = springCamelContext.createProducerTemplate();
            producerTemplate.sendBody("vm:topology-changes", new TopologyChangesAggregate(new TopologyChanges(), true));
        } catch (Exception e) {
            // Wrapping as an unchecked exception lets the failure abort bean initialisation rather
            // than leave the scheduler without routes.
            throw new IllegalStateException("Failed to initialise topology changes routes", e);
        }
    }

    private Topology lastTopology = new Topology();
    /**
     * Volatile because start and stop may run on threads other than the scheduled poll that reads
     * the flag.
     */
    private volatile boolean isStarted;

    /**
     * A fixed delay is measured from the end of the previous run, so polls never overlap one
     * another.
     */
    @Scheduled(fixedDelayString = "${topologychangescheckscheduler.interval}")
    public void checkChanges() {
        if (isStarted) {
            Topology currentTopology = topologyReader.readTopology();
            Topology repoTopology = topologyRepository.getEntireTopology().copy();
            // The diff runs from repository to current, so new links are those the reader sees but
            // the repository lacks.
            TopologyChanges topologyChanges = repoTopology.calculateChanges(currentTopology);

            // Nothing differs, so no batch is sent.
            if (topologyChanges.isEmpty()) { return; }

            // check whether new links have new switches, otherwise enqueue changes as soon as the new switches discovered
            Set<TopologyLink> newLinksWithNotExistingSwitch = topologyChanges.getNewLinks()
                    .stream()
                    .filter(topologyLink ->
                                !currentTopology.hasSwitch(
                                        Switch.create(topologyLink.getFirstConnectionPoint().getDpid())
                                )
                                ||
                                !currentTopology.hasSwitch(
                                        Switch.create(topologyLink.getSecondConnectionPoint().getDpid())
                                )
                    )
                    .collect(Collectors.toSet());

            // Collects every switch that is an endpoint of any current link; the addAll below adds
            // the second ends.
            Set<Switch> switchesHavingLinks = currentTopology.getLinks().stream().map(topologyLink ->
                    Switch.create(topologyLink.getFirstConnectionPoint().getDpid()))
                    .collect(Collectors.toSet());
            switchesHavingLinks.addAll(
                    currentTopology.getLinks().stream().map(topologyLink ->
                    Switch.create(topologyLink.getSecondConnectionPoint().getDpid()))
                    .collect(Collectors.toSet())
            );

            // check whether removed switches have connected links, otherwise enqueue changes as soon as the removed switches have no connected links
            Set<Switch> removedSwitchesWithExistingLinks = topologyChanges.getRemovedSwitches()
                    .stream()
                    .filter(sw -> switchesHavingLinks.contains(sw))
                    .collect(Collectors.toSet());

            // Held-back entries leave only this batch; the repository still lacks them, so a later
            // poll finds them again. Example: new link A–B with B absent from the read topology is
            // dropped now and reconsidered on each poll until B is present.
            topologyChanges.setNewLinks(SetUtils.difference(topologyChanges.getNewLinks(), newLinksWithNotExistingSwitch));
            // Example: switch S reported removed while any current link still ends at S stays out
            // until no current link touches it.
            topologyChanges.setRemovedSwitches(SetUtils.difference(topologyChanges.getRemovedSwitches(), removedSwitchesWithExistingLinks));

            // Checked again because the filtering can empty a diff that was non-empty.
            if (!topologyChanges.isEmpty()) {
                // The debug entry carries the full changes; if that call returns false, only the
                // short form is logged at notification level.
                if(!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, TCC01, "Topology changes found and enqueuing: {} \n{}", topologyChanges.toStringShort(), topologyChanges)) {
                    LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, TCC02, "Topology changes found and enqueuing: {}", topologyChanges.toStringShort());
                }
                // Enters the aggregation loop, where it merges with any other pending batches.
                producerTemplate.sendBody("vm:topology-changes", topologyChanges);
            }
        }
    }

    /**
     * Only sets the flag; the topology argument is not read here.
     */
    public void start(Topology topology) {
        isStarted = true;
    }

    public void stop() {
        isStarted = false;
    }

    @EventListener
    @Order(0)
    public void handleLinkEvent(DirectLinkEvent event) {
        // Events not triggered by the controller are ignored.
        if (!event.isTriggeredByController()) { return; }
        try {
            TopologyLink topologyLink = event.getTopologyLink();

            TopologyChanges topologyChanges = new TopologyChanges();
            // Controller link events bypass the poll's hold-back checks and are sent immediately;
            // other link event types send nothing.
            switch (event.getLinkEventType()) {
                case LINK_ADDED:
                    topologyChanges.addNewLink(topologyLink);
                    producerTemplate.sendBody("vm:topology-changes", topologyChanges);
                    LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, TCC03, "Asynchronous LINK_ADDED detected: {}", topologyLink.toStringHuman());
                    break;
                case LINK_REMOVED:
                    topologyChanges.addRemovedLink(topologyLink);
                    producerTemplate.sendBody("vm:topology-changes", topologyChanges);
                    LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, TCC04, "Asynchronous LINK_REMOVED detected: {}", topologyLink.toStringHuman());
                    break;
            }
        } catch (Exception e) {
            // Failures are logged as warnings and swallowed, so the event publisher does not see
            // them.
            LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, TCC05, "Exception during handleLinkEvent {}: {}", event.getLinkEventType(),e);
        }
    }

    @EventListener
    @Order(0)
    public void handleSwitchEvent(DirectSwitchEvent event) {
        // As with links, only controller-triggered events are handled.
        if (!event.isTriggeredByController()) { return; }
        DataPathId dataPathId = event.getDataPathId();
        TopologyChanges topologyChanges = new TopologyChanges();
        // Only READY sends a change; this handler has no try/catch, so an exception here reaches
        // the event publisher.
        switch (event.getSwitchEventType()) {
            case READY:
                topologyChanges.addNewSwitch(Switch.create(dataPathId));
                producerTemplate.sendBody("vm:topology-changes", topologyChanges);
                LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, TCC06, "Asynchronous switch READY detected: {}", dataPathId);
                break;

        }
    }

}
