/*
 * Writes one readable info entry per element of a change batch to the database logger, using the
 * names service to label dpids, ports and links. logChanges walks the batch, while
 * getSwitchDetails and getLinkDetails build the text.
 */
package com.beltalio.spear.businesslogic.topology.changes.impl;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.businesslogic.names.api.NamesService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.TopologyChanges;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopologyChangesLogger {

    private final NamesService namesService;
    private final DatabaseLogger databaseLogger;

    @Autowired
    public TopologyChangesLogger(NamesService namesService,
                                 DatabaseLogger databaseLogger) {
        this.namesService = namesService;
        this.databaseLogger = databaseLogger;
    }

    /**
     * Entries go out in the order connected switches, added links, removed links, disconnected
     * switches; an empty batch writes nothing.
     */
    public void logChanges(TopologyChanges topologyChanges) {
        topologyChanges.getNewSwitches()
                .forEach(aSwitch -> databaseLogger.info(String.format("Switch connected: %s",
                                                                      getSwitchDetails(aSwitch.getDataPathId()))));
        topologyChanges.getNewLinks()
                .forEach(link -> databaseLogger.info(String.format("Link added: %s",
                                                                   getLinkDetails(link))));
        topologyChanges.getRemovedLinks()
                .forEach(link -> databaseLogger.info(String.format("Link removed: %s",
                                                                   getLinkDetails(link))));
        topologyChanges.getRemovedSwitches()
                .forEach(aSwitch -> databaseLogger.info(String.format("Switch disconnected: %s",
                                                                      getSwitchDetails(aSwitch.getDataPathId()))));
    }

    /**
     * Gives the dpid's string form, followed by the switch name in parentheses only when that name
     * is non-empty. For example, a switch named core1 gives the dpid then " (core1)".
     */
    private String getSwitchDetails(DataPathId dpid) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(dpid);
        String switchName = namesService.getSwitchName(dpid);
        if (switchName != null && !switchName.isEmpty()) {
            stringBuilder.append(String.format(" (%s)", switchName));
        }
        return stringBuilder.toString();
    }

    /**
     * Builds |switch1|[port1] <> |switch2|[port2]. Each switch is rendered by getSwitchDetails,
     * and each port by the names service's name or label for that port number.
     */
    private String getLinkDetails(TopologyLink topologyLink) {
        StringBuilder stringBuilder = new StringBuilder();
        ConnectionPoint firstConnectionPoint = topologyLink.getFirstConnectionPoint();
        ConnectionPoint secondConnectionPoint = topologyLink.getSecondConnectionPoint();
        String firstSwitchDetails = getSwitchDetails(firstConnectionPoint.getDpid());
        String secondSwitchDetails = getSwitchDetails(secondConnectionPoint.getDpid());
        String firstPortNameOrLabel = namesService.getPortNameOrLabel(firstConnectionPoint.getDpid(), firstConnectionPoint.getPort().toLong());
        String secondPortNameOrLabel = namesService.getPortNameOrLabel(secondConnectionPoint.getDpid(), secondConnectionPoint.getPort().toLong());

        stringBuilder.append(String.format("|%s|[%s] <> |%s|[%s]",
                                           firstSwitchDetails,
                                           firstPortNameOrLabel,
                                           secondSwitchDetails,
                                           secondPortNameOrLabel
        ));
        // A null or empty link name adds nothing; otherwise the name follows in parentheses.
        String linkName = namesService.getLinkName(topologyLink);
        if (linkName != null && !linkName.isEmpty()) {
            stringBuilder.append(String.format(" (%s)", linkName));
        }
        return stringBuilder.toString();
    }
}
