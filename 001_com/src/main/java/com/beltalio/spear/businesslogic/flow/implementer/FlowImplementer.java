/*
 * Turns Flow model objects into OpenFlow FLOW_MOD messages and sends each one to a single switch
 * through the HP adapter service. Every method picks a command (add, modify or delete, strict or
 * not) and creates a mutable flow-mod. The flow-based methods build a match from the flow's match
 * fields, convert each instruction through FlowInstructionConverter, and copy priority, cookie and
 * timeouts. The message is then frozen and sent with the datapath id. A NotFoundException from
 * sending is swallowed silently, and other failures are logged rather than rethrown.
 */
package com.beltalio.spear.businesslogic.flow.implementer;

import com.hp.api.NotFoundException;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MutableMatch;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.flow.converter.FlowInstructionConverter;
import com.beltalio.spear.businesslogic.flow.model.Flow;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;
import com.beltalio.spear.utils.log.LogHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowImplementer {

    /**
     * Read once at class load from SpearConfig; every message and match built here uses this
     * version.
     */
    private static final ProtocolVersion PV = SpearConfig.getProtocolVersion();

    private final HPAdapterService hpAdapterService;

    private final FlowInstructionConverter flowInstructionConverter;

    private final DatabaseLogger databaseLogger;

    @Autowired
    public FlowImplementer(HPAdapterService hpAdapterService, DatabaseLogger databaseLogger,
            FlowInstructionConverter flowInstructionConverter) {
        this.hpAdapterService = hpAdapterService;
        this.databaseLogger = databaseLogger;
        this.flowInstructionConverter = flowInstructionConverter;
    }

    /**
     * Sends an ADD flow-mod. A null table id on the flow leaves the message's table unset rather
     * than choosing one here.
     */
    public void addFlow(DataPathId dpid, Flow flow) {

        OfmMutableFlowMod omfm = (OfmMutableFlowMod) MessageFactory.create(PV,
                MessageType.FLOW_MOD, FlowModCommand.ADD);
        MutableMatch mutableMatch = MatchFactory.createMatch(PV);

        // Fields are added in the flow's iteration order, and the match is frozen before it is
        // attached to the message.
        flow.getMatchFields().forEach(mutableMatch::addField);

        Match match = (Match) mutableMatch.toImmutable();

        flow.getInstructions()
                .stream()
                .map(flowInstructionConverter::convertFlowInstruction)
                .forEach(omfm::addInstruction);

        omfm.priority(flow.getPriority());
        omfm.cookie(flow.getCookie());
        omfm.hardTimeout(flow.getHardTimeout());
        omfm.idleTimeout(flow.getIdleTimeout());

        if (flow.getTableId() != null)
            omfm.tableId(flow.getTableId());

        omfm.match(match);

        try {
            hpAdapterService.sendFlow((OfmFlowMod) omfm.toImmutable(), dpid);
        } catch (NotFoundException e) {
        } catch (Exception e) {
            // When this debug-level call returns false, a shorter error-level entry that leaves
            // out the flow is logged instead.
            if (!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.FIX01, "Unable to add flow [{}]: {}, {}", dpid,
                    e.getMessage(), flow)) {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_ERRORS, LogHelper.LogCode.FIX02, "Unable to add flow [{}]: {}, {}", dpid,
                        e.getMessage());
            }
        }
    }

    /**
     * Defaults to strict, so only a flow with exactly the same match and priority is modified.
     */
    public void modifyFlow(DataPathId dpid, Flow flow) {
        modifyFlow(dpid, flow, true);
    }

    /**
     * strict selects MODIFY_STRICT over MODIFY; the rest of the message is built the same way as
     * in addFlow.
     */
    public void modifyFlow(DataPathId dpid, Flow flow, boolean strict) {

        OfmMutableFlowMod omfm = (OfmMutableFlowMod) MessageFactory
                .create(PV, MessageType.FLOW_MOD,
                        strict ? FlowModCommand.MODIFY_STRICT : FlowModCommand.MODIFY);
        MutableMatch mutableMatch = MatchFactory.createMatch(PV);

        flow.getMatchFields().forEach(mutableMatch::addField);

        Match match = (Match) mutableMatch.toImmutable();

        flow.getInstructions()
                .stream()
                .map(flowInstructionConverter::convertFlowInstruction)
                .forEach(omfm::addInstruction);

        omfm.priority(flow.getPriority());
        omfm.cookie(flow.getCookie());
        omfm.hardTimeout(flow.getHardTimeout());
        omfm.idleTimeout(flow.getIdleTimeout());

        if (flow.getTableId() != null)
            omfm.tableId(flow.getTableId());

        omfm.match(match);

        try {
            hpAdapterService.sendFlow((OfmFlowMod) omfm.toImmutable(), dpid);
        } catch (NotFoundException e) {
        } catch (Exception e) {
            if (!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.FIX03, "Unable to modify flow [{}]: {}, {}", dpid,
                    e.getMessage(), flow)) {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_ERRORS, LogHelper.LogCode.FIX04, "Unable to modufy flow [{}]: {}, {}", dpid,
                        e.getMessage());
            }
        }
    }

    /**
     * With strict false, the OpenFlow DELETE command also removes flows whose match is more
     * specific than the one given.
     */
    public void removeFlow(DataPathId dpid, Flow flow, boolean strict) {

        OfmMutableFlowMod omfm = (OfmMutableFlowMod) MessageFactory
                .create(PV, MessageType.FLOW_MOD,
                        strict ? FlowModCommand.DELETE_STRICT : FlowModCommand.DELETE);
        MutableMatch mutableMatch = MatchFactory.createMatch(PV);

        flow.getMatchFields().forEach(mutableMatch::addField);

        Match match = (Match) mutableMatch.toImmutable();

        flow.getInstructions()
                .stream()
                .map(flowInstructionConverter::convertFlowInstruction)
                .forEach(omfm::addInstruction);

        omfm.priority(flow.getPriority());
        omfm.cookie(flow.getCookie());
        // An all-ones mask makes the switch compare every cookie bit, so only flows with exactly
        // this cookie are deleted.
        omfm.cookieMask(0xffffffffffffffffl);
        omfm.hardTimeout(flow.getHardTimeout());
        omfm.idleTimeout(flow.getIdleTimeout());

        omfm.match(match);

        // Unlike add and modify, a missing table id here becomes TableId.ALL, so the delete
        // reaches every table.
        if (flow.getTableId() != null)
            omfm.tableId(flow.getTableId());
        else
            omfm.tableId(TableId.ALL);

        try {
            hpAdapterService.sendFlow((OfmFlowMod) omfm.toImmutable(), dpid);
        } catch (NotFoundException e) {
        } catch (OpenflowException e) {
            databaseLogger.error("Unable to delete flow[" + dpid + "]: " + flow + ", " + e.getMessage());
        }
    }

    public void removeFlow(DataPathId dpid, Flow flow) {
        removeFlow(dpid, flow, true);
    }

    /**
     * Deletes, across all tables, every flow whose cookie equals cookie on the bits set in mask.
     * For example, cookie 0x1200 with mask 0xff00 removes flows with cookies 0x1200 and 0x12ab but
     * not 0x1300.
     */
    public void removeFlow(DataPathId dpid, long cookie, long mask) {

        OfmMutableFlowMod omfm = (OfmMutableFlowMod) MessageFactory.create(PV,
                MessageType.FLOW_MOD, FlowModCommand.DELETE);

        // A match with no fields matches any flow, so only the cookie and mask narrow the delete.
        Match match = (Match) MatchFactory.createMatch(PV).toImmutable();

        omfm.cookie(cookie);
        omfm.cookieMask(mask);
        omfm.match(match);
        omfm.tableId(TableId.ALL);

        try {
            hpAdapterService.sendFlow((OfmFlowMod) omfm.toImmutable(), dpid);
        } catch (NotFoundException e) {
        } catch (OpenflowException e) {
            databaseLogger.error("Unable to delete flow[" + dpid + "]: " + cookie + "/" + mask + ", " + e.getMessage());
        }
    }
}
