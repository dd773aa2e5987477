/*
 * Builds OpenFlow flow-statistics multipart requests and sends them to switches through the
 * controller service. Replies are not handled here. They come back as events to
 * FlowsStatsCollector.
 */
package com.beltalio.spear.adapter.flowstatscollector;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.mp.MBodyMutableFlowStatsRequest;
import com.hp.of.lib.mp.MultipartType;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmMultipartRequest;
import com.hp.of.lib.msg.OfmMutableMultipartRequest;
import com.beltalio.spear.config.SpearConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowsStatsCollectorMessagesSender {

    private static final Logger log = LoggerFactory.getLogger(FlowsStatsCollectorMessagesSender.class);
    private final ControllerService controllerService;

    @Autowired
    public FlowsStatsCollectorMessagesSender(ControllerService controllerService) {
        this.controllerService = controllerService;
    }

    /**
     * Sends one request per switch the controller currently knows. A send failure for one switch
     * is logged inside sendFlowStatsRequest, so the loop still reaches the remaining switches.
     */
    public void sendFlowStatsRequestToAllSwitches(){
        controllerService.getAllDataPathInfo()
                .stream()
                .map(DataPathInfo::dpid)
                .forEach(this::sendFlowStatsRequest);
    }

    public void sendFlowStatsRequest(DataPathId dpid) {
        // The factory returns a mutable FLOW multipart request for the configured protocol
        // version. Its body is cast to the mutable flow-stats request type so it can be filled in.
        OfmMutableMultipartRequest mpRequest = (OfmMutableMultipartRequest) MessageFactory.create(
                SpearConfig.getProtocolVersion(), MessageType.MULTIPART_REQUEST, MultipartType.FLOW);
        MBodyMutableFlowStatsRequest body = (MBodyMutableFlowStatsRequest) mpRequest.getBody();

        // Each request gets its own transaction id before it is frozen.
        MessageFactory.assignXid(mpRequest);
        // Asks for flows in every table.
        body.tableId(TableId.ALL);
        // A freshly created match has no fields set, so the request covers all flows.
        body.match((Match) MatchFactory.createMatch(SpearConfig.getProtocolVersion()).toImmutable());

        try {
            // The message must be made immutable before the controller can send it.
            OfmMultipartRequest omr = (OfmMultipartRequest) mpRequest.toImmutable();
            controllerService.send(omr, dpid);
        } catch (OpenflowException e) {
            log.error("Exception thrown during sending multipart(flow stats) request: " + e.getMessage());
        }
    }
}
