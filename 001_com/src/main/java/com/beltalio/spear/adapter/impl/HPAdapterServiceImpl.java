/*
 * Implements the adapter contract on top of the controller's ControllerService and LinkService.
 * Most methods read the controller's current switch list directly on every call and build their
 * results from it, with no caching. Failures are mostly absorbed rather than thrown. Failing calls
 * give empty lists or sets, null, or a log entry, so callers must treat an empty or null result as
 * possibly meaning an unknown or disconnected switch.
 */
package com.beltalio.spear.adapter.impl;

import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.link.LinkService;
import com.hp.sdn.model.Link;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.adapter.flowstatscollector.FlowsStatsCollector;
import com.beltalio.spear.adapter.readydatapthidsregister.ReadyDataPathIdsRegister;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HPAdapterServiceImpl implements HPAdapterService {

    private final ControllerService controllerService;
    private final LinkService linkService;
    private final ReadyDataPathIdsRegister readyDataPathIdsRegister;
    private final FlowsStatsCollector flowsStatsCollector;

    @Autowired
    public HPAdapterServiceImpl(ControllerService controllerService,
                                LinkService linkService,
                                ReadyDataPathIdsRegister readyDataPathIdsRegister,
                                FlowsStatsCollector flowsStatsCollector) {
        this.controllerService = controllerService;
        this.linkService = linkService;
        this.readyDataPathIdsRegister = readyDataPathIdsRegister;
        this.flowsStatsCollector = flowsStatsCollector;
    }

    @Override
    public List<Port> getPorts(DataPathId dpid){
        try{
            // Any exception, including an unknown switch, gives an empty list, so a missing switch
            // looks the same as a switch with no ports.
            return controllerService.getDataPathInfo(dpid).ports();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    @Override
    public DataPathInfo getDataPathInfo(DataPathId dpid) {
        try {
            return controllerService.getDataPathInfo(dpid);
        }catch (NotFoundException nfe){
            LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, LogHelper.LogCode.HPAX01, "DataPathInfo: switch {} is not connected", dpid);
        } catch (Exception e){
            LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, LogHelper.LogCode.HPAX02, "Exception in getDataPathInfo {}", e);
        }
        return null;
    }

    @Override
    public Set<DataPathId> getReadyDataPathIds() {
        // Every switch the controller currently lists is treated as ready.
        return getAllDataPathIds();
    }

    @Override
    public Set<DataPathId> getAllDataPathIds() {
        return controllerService.getAllDataPathInfo()
                .stream()
                .map(DataPathInfo::dpid)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<TopologyLink> getAllLinks(){
        Set<TopologyLink> links = new HashSet<>();
        Iterator<Link> linksIterator = linkService.getLinks();
        while(linksIterator.hasNext()){
            // Each controller link is converted to a TopologyLink. Links that convert to equal
            // objects collapse into one entry of the set.
            TopologyLink link = TopologyLink.create(linksIterator.next());
            links.add(link);
        }
        return links;
    }

    @Override
    public HashMap<DataPathId,Set<Long>> getPorts(){
        HashMap<DataPathId,Set<Long>> portsMap = new HashMap<>();
        for (DataPathInfo dpi:controllerService.getAllDataPathInfo()) {
            Set<Long> ports = new HashSet<>();
            for (Port p:dpi.ports()) {
                // Only standard port numbers under OpenFlow 1.3 are kept, so reserved ports are
                // left out. A switch with none still gets an entry with an empty set.
                if(Port.isStandardPort(p.getPortNumber(), ProtocolVersion.V_1_3))
                    ports.add(p.getPortNumber().toLong());
            }
            portsMap.put(dpi.dpid(), ports);
        }
        return portsMap;
    }

    @Override
    public Map<DataPathId, List<MBodyFlowStats>> getFlowStats() {
        Map<DataPathId, List<MBodyFlowStats>> result = new HashMap<>();
        for (DataPathId dpid : getReadyDataPathIds()) {
            try {
                List<MBodyFlowStats> flows = new ArrayList<>();
                // Statistics are read from tables 0, 100 and 200 only and concatenated in that
                // order.
                flows.addAll(controllerService.getFlowStats(dpid, TableId.valueOf(0)));
                flows.addAll(controllerService.getFlowStats(dpid, TableId.valueOf(100)));
                flows.addAll(controllerService.getFlowStats(dpid, TableId.valueOf(200)));
                result.put(dpid, flows);
            } catch (Exception e) {
                // A failure on any of the three tables discards the partial list for that switch
                // and maps it to an empty list.
                result.put(dpid, new ArrayList<>());
                // The debug entry carries the exception. When that call returns false, a warning
                // naming only the switch is written instead.
                if (!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.HPAX03, "Exception in getFlowStats. Switch: {}, {}", dpid, e)) {
                    LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, LogHelper.LogCode.HPAX03, "Exception in getFlowStats. Switch: {}", dpid);
                }
            }
        }
        return result;
    }

    @Override
    public Boolean switchExist(DataPathId dpid) {
        // Builds the full port map of all switches on each call, so the cost grows with the number
        // of switches.
        return getPorts().get(dpid) != null;
    }

    @Override
    public Boolean portExist(DataPathId dpid, Long port) {
        // Calls getPorts() up to twice, and each call queries the controller anew.
        return getPorts().get(dpid) != null && getPorts().get(dpid).contains(port);
    }

    @Override
    public void sendFlow(OfmFlowMod flow, DataPathId dataPathId) {
        try {
            // A NotFoundException is swallowed, and an OpenflowException is only printed. Neither
            // reaches the caller, so a failed send looks like success.
            controllerService.sendFlowMod(flow, dataPathId);
        }catch (NotFoundException nfe){
            // switch not connected: ignored
        }catch (OpenflowException e) {
            e.printStackTrace();
        }
    }
}
