package com.beltalio.spear.businesslogic.topology.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.Port;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologyConnectionPointsService;
import com.beltalio.spear.businesslogic.topology.api.TopologySwitchesManager;
import com.beltalio.spear.businesslogic.topology.api.TopologySwitchesRepository;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.domain.model.PortStatus;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sorts the link-up ports of a switch into forwarding and disabled ports.
 */
@Service
public class TopologySwitchesManagerImpl implements TopologySwitchesManager {

    @Autowired
    private TopologySwitchesRepository topologySwitchesRepository;
    @Autowired
    private TopologyConnectionPointsService topologyConnectionPointsService;
    @Autowired
    private RoutersRepository routersRepository;

    @Override
    public void refreshSwitchPorts(DataPathId dpid) {
        // The sets are computed once per call. A switch missing from the topology yields no ports,
        // and the setters below then do nothing.
        Set<ConnectionPoint> treeConnectionPoints = topologyConnectionPointsService.getTreeConnectionPoints();
        Set<ConnectionPoint> routersSecondaryConnectionPoints = topologyConnectionPointsService.getRoutersSecondaryConnectionPoints();
        Set<ConnectionPoint> nosdnedgesSecondaryConnectionPoints = topologyConnectionPointsService.getNosdnedgesSecondaryConnectionPoints();
        Set<PortStatus> forwardingPorts = new HashSet<>();
        Set<PortStatus> disabledPorts = new HashSet<>();
        for (Port port : topologySwitchesRepository.getSwitchPorts(dpid)) {
            if (port.isLinkUp()) {
                ConnectionPoint cp = new ConnectionPoint(dpid, port.getPortNumber());
                if (routersSecondaryConnectionPoints.contains(cp)) {
                    // A secondary router port is blocked towards the router, or entirely when the
                    // router asks for total blocking.
                    Router router = routersRepository.getRouterByConnectionPoint(cp);
                    boolean totalBlocking = router != null && router.isTotalBlocking();
                    disabledPorts.add(new PortStatus(port.getPortNumber(), totalBlocking, true));
                } else if (!nosdnedgesSecondaryConnectionPoints.contains(cp)
                        && (treeConnectionPoints.contains(cp) || !topologyConnectionPointsService.hasConnectionPoint(cp))) {
                    // forward on tree ports and on ports without inter-switch links
                    forwardingPorts.add(new PortStatus(port.getPortNumber(), false, false));
                } else {
                    disabledPorts.add(new PortStatus(port.getPortNumber(), false, false));
                }
            }
        }

        topologySwitchesRepository.setSwitchForwardingPorts(dpid, forwardingPorts);
        topologySwitchesRepository.setSwitchDisabledPorts(dpid, disabledPorts);
    }
}
