/*
 * Builds a new Topology snapshot from the controller adapter on every call, starting from an empty
 * Topology. Switches are included only when they pass the readiness checks, and links only when
 * neither end is a router or nosdnedge connection point. As a side effect, a table-features
 * request is sent for each admitted switch that the device info provider does not yet know.
 */
package com.beltalio.spear.businesslogic.topology.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.deviceinfoprovider.api.DeviceInfoProvider;
import com.beltalio.spear.businesslogic.deviceinfoprovider.messagessender.DeviceInfoProviderMessagesSender;
import com.beltalio.spear.businesslogic.flow.manager.FlowManagersProvider;
import com.beltalio.spear.businesslogic.topology.api.TopologyConnectionPointsService;
import com.beltalio.spear.businesslogic.topology.api.TopologyReader;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Switch;
import com.beltalio.spear.businesslogic.topology.model.Topology;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.Date;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopologyReaderImpl implements TopologyReader {

    @Autowired
    private TopologyConnectionPointsService topologyConnectionPointsService;
    @Autowired
    private HPAdapterService hpAdapterService;
    @Autowired
    private FlowManagersProvider flowManagersProvider;
    @Autowired
    private DeviceInfoProviderMessagesSender deviceInfoProviderMessagesSender;
    @Autowired
    private DeviceInfoProvider deviceInfoProvider;

    @Override
    public Topology readTopology() {

        // Create the topology object which read the state of the controller, and parse it to a "Topology" representation
        Topology result = new Topology();

        // Read the switches
        for (DataPathId dpid : hpAdapterService.getAllDataPathIds()) {
            DataPathInfo dataPathInfo = hpAdapterService.getDataPathInfo(dpid);

            // A switch is admitted only if it negotiated the configured protocol version, became
            // ready more than SWITCH_READY_AT_DELAY ago, and its flow manager reports it ready.
            // Otherwise it is left out of this snapshot and checked again on the next read.
            if ((dataPathInfo != null) && (dataPathInfo.negotiated() == SpearConfig.getProtocolVersion())) {
                // Milliseconds since the switch became ready. For example, now 10000 and readyAt
                // 7000 give 3000, which admits the switch only if the delay is below 3000.
                long ago = (new Date().getTime()) - dataPathInfo.readyAt();
                if (ago > SpearConfig.SWITCH_READY_AT_DELAY) {
                    if (flowManagersProvider.getFlowManager(dpid).isReady(dpid)) {
                        result.addSwitch(new Switch(dpid));
                        // The check repeats on each read, so a switch whose info has not yet
                        // arrived gets another request every time.
                        if (!deviceInfoProvider.getSwitchInfo(dpid).isPresent()) {
                            LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.TRR01, "sendTableFeaturesRequest({})", dpid);
                            deviceInfoProviderMessagesSender.sendTableFeaturesRequest(dpid);
                        }
                    }
                }
            }
        }


        // Read the links
        for (TopologyLink link : hpAdapterService.getAllLinks()) {
            // Make sure the link is not a router link or a Nosdnedge link

            Set<ConnectionPoint> routersConnectionPoints = topologyConnectionPointsService.getRoutersConnectionPoints();
            // Both connection-point sets are fetched again for every link inside the loop.
            Set<ConnectionPoint> nosdnedgesConnectionPoints = topologyConnectionPointsService.getNosdnedgesConnectionPoints();

            // A link is dropped when either of its ends is a router or nosdnedge connection point,
            // which keeps links to those edge devices out of the topology.
            if (!(routersConnectionPoints.contains(link.getFirstConnectionPoint()) ||
                    routersConnectionPoints.contains(link.getSecondConnectionPoint())) &&
                    !(nosdnedgesConnectionPoints.contains(link.getFirstConnectionPoint()) ||
                            nosdnedgesConnectionPoints.contains(link.getSecondConnectionPoint()))
                    ) {
                result.addLink(link);
            }

        }


        return result;
    }
}
