/*
 * Spring service that turns Flow objects into OpenFlow FLOW_MOD messages (add, modify, delete) and
 * sends them through the ControllerService. Higher-level switch operations are passed to a flow
 * manager picked per switch from the tables the switch reports. start and stop are guarded by the
 * running flag. start initialises every known switch and then starts the ARP and topology
 * listeners. stop, which also runs before the bean is destroyed, restores switches, removes
 * routing and port-disabling flows and stops the listeners.
 */
package com.beltalio.spear.flow.impl;

import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MutableMatch;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.app.api.Logger;
import com.beltalio.spear.arp.model.ArpEntry;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.deviceinfoprovider.api.DeviceInfoProvider;
import com.beltalio.spear.flow.api.FlowClassProviderService;
import com.beltalio.spear.flow.api.FlowManager;
import com.beltalio.spear.flow.api.FlowService;
import com.beltalio.spear.flow.listener.FlowArpListener;
import com.beltalio.spear.flow.listener.FlowTopologyListener;
import com.beltalio.spear.flow.manager.FlowManagerBase;
import com.beltalio.spear.flow.manager.FlowManagerOldProvision;
import com.beltalio.spear.flow.manager.FlowManagerProvision;
import com.beltalio.spear.flow.model.Flow;
import com.beltalio.spear.topology.model.ConnectionPoint;

import java.util.Set;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowServiceImpl implements FlowService {

    @Autowired
    private ControllerService controllerService;

    @Autowired
    private Logger logger;

    @Autowired
    private FlowArpListener flowArpListener;

    @Autowired
    private FlowTopologyListener flowTopologyListener;

    @Autowired
    private FlowClassProviderService flowClassProviderService;

    @Autowired
    private DeviceInfoProvider deviceInfoProvider;

    /**
     * Changed only by start and stop, which makes a repeated start or stop do nothing.
     */
    private boolean running = false;

    private static final ProtocolVersion PV = SpearConfig.getProtocolVersion();

    /**
     * Run by the container on shutdown, so a service still running undoes its flows; if it is
     * already stopped, stop does nothing.
     */
    @PreDestroy
    private void preDestroy() {
        stop();
    }

    @Override
    public void addFlow(DataPathId dpid, Flow flow) {

        // MessageFactory returns a general message type, so the cast to the mutable flow-mod is
        // needed before fields can be set.
        OfmMutableFlowMod omfm = (OfmMutableFlowMod)
                MessageFactory.create(PV, MessageType.FLOW_MOD, FlowModCommand.ADD);

        // A mutable match from the flow is frozen before it goes into the message; an immutable
        // one is used as it is.
        Match match = flow.getMatch();
        if (match instanceof MutableMatch) {
            match = (Match) ((MutableMatch) match).toImmutable();
        }

        for (Instruction instruction : flow.getInstructions()) {
            // Instructions are added in list order, and a mutable action instruction is frozen
            // first; the cast through Object lets the check and cast compile whatever the declared
            // relation of the two types.
            if ((Object) instruction instanceof InstrMutableAction) {
                omfm.addInstruction((Instruction) ((InstrMutableAction) (Object) instruction).toImmutable());
            } else {
                omfm.addInstruction(instruction);
            }
        }

        omfm.priority(flow.getPriority())
            .cookie(flow.getCookie())
            .hardTimeout(flow.getHardTimeout())
            .idleTimeout(flow.getIdleTimeout());
        // The table id is set only when the flow names one; otherwise the message keeps whatever
        // table MessageFactory gave it.
        if (flow.getTableId() != null) {
            omfm.tableId(flow.getTableId());
        }
        omfm.match(match);

        // A NotFoundException is dropped without any logging. Any other exception is printed and
        // logged with the switch and flow, and it is not rethrown to the caller.
        try {
            controllerService.sendFlowMod((OfmFlowMod) omfm.toImmutable(), dpid);
        } catch (NotFoundException nfex) {
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
            logger.error("Unable to add flow[" + dpid + "]: " + flow);
        }
    }

    @Override
    public void modifyFlow(DataPathId dpid, Flow oldFlow, Flow newFlow) {

        // MODIFY takes the match, priority, cookie, timeouts and table from oldFlow and only the
        // instructions from newFlow. Other fields of newFlow are ignored.
        OfmMutableFlowMod omfm = (OfmMutableFlowMod)
                MessageFactory.create(PV, MessageType.FLOW_MOD, FlowModCommand.MODIFY);

        Match match = oldFlow.getMatch();
        if (match instanceof MutableMatch) {
            match = (Match) ((MutableMatch) match).toImmutable();
        }

        for (Instruction instruction : newFlow.getInstructions()) {
            if ((Object) instruction instanceof InstrMutableAction) {
                omfm.addInstruction((Instruction) ((InstrMutableAction) (Object) instruction).toImmutable());
            } else {
                omfm.addInstruction(instruction);
            }
        }

        omfm.priority(oldFlow.getPriority())
                .cookie(oldFlow.getCookie())
                .hardTimeout(oldFlow.getHardTimeout())
                .idleTimeout(oldFlow.getIdleTimeout());
        if (oldFlow.getTableId() != null) {
            omfm.tableId(oldFlow.getTableId());
        }
        omfm.match(match);

        try {
            controllerService.sendFlowMod((OfmFlowMod) omfm.toImmutable(), dpid);
        } catch (NotFoundException nfex) {
        } catch (Exception e) {
            logger.error(e.getMessage());
            logger.error("Unable to edit flow[" + dpid + "]: " + oldFlow);
        }
    }

    @Override
    public void removeFlow(DataPathId dpid, Flow flow) {

        OfmMutableFlowMod omfm = (OfmMutableFlowMod)
                MessageFactory.create(PV, MessageType.FLOW_MOD, FlowModCommand.DELETE);

        Match match = flow.getMatch();
        if (match instanceof MutableMatch) {
            match = (Match) ((MutableMatch) match).toImmutable();
        }

        for (Instruction instruction : flow.getInstructions()) {
            if ((Object) instruction instanceof InstrMutableAction) {
                omfm.addInstruction((Instruction) ((InstrMutableAction) (Object) instruction).toImmutable());
            } else {
                omfm.addInstruction(instruction);
            }
        }

        // A cookie mask of -1 sets every bit, so the delete needs an exact cookie match. Example:
        // with cookie 0x10, only entries whose cookie is exactly 0x10 qualify.
        omfm.priority(flow.getPriority())
            .cookie(flow.getCookie())
            .cookieMask(-1L)
            .hardTimeout(flow.getHardTimeout())
            .idleTimeout(flow.getIdleTimeout())
            .match(match);
        // With no table id the delete spans TableId.ALL, whereas addFlow leaves the table unset in
        // that case.
        if (flow.getTableId() != null) {
            omfm.tableId(flow.getTableId());
        } else {
            omfm.tableId(TableId.ALL);
        }

        try {
            controllerService.sendFlowMod((OfmFlowMod) omfm.toImmutable(), dpid);
        } catch (NotFoundException nfex) {
        } catch (OpenflowException e) {
            logger.error(e.getMessage());
            logger.error("Unable to delete flow[" + dpid + "]: " + flow);
        }
    }

    @Override
    public void removeFlow(DataPathId dpid, long cookie, long mask) {

        OfmMutableFlowMod omfm = (OfmMutableFlowMod)
                MessageFactory.create(PV, MessageType.FLOW_MOD, FlowModCommand.DELETE);

        // The match is empty, so the delete selects entries by cookie and mask alone, across all
        // tables.
        Match match = (Match) MatchFactory.createMatch(PV).toImmutable();

        // An entry is removed when its cookie and the given cookie agree on the bits set in mask.
        // Example: cookie 0x100 with mask 0xF00 removes entries with 0x1 in bits 8 to 11, whatever
        // their other bits.
        omfm.cookie(cookie)
            .cookieMask(mask)
            .match(match)
            .tableId(TableId.ALL);

        try {
            controllerService.sendFlowMod((OfmFlowMod) omfm.toImmutable(), dpid);
        } catch (NotFoundException nfex) {
        } catch (OpenflowException e) {
            logger.error(e.getMessage());
            logger.error("Unable to delete flow[" + dpid + "]: " + cookie + "/" + mask);
        }
    }

    @Override
    public void removeFlow(DataPathId dpid, long cookie) {
        // A mask of -1 requires every cookie bit to match, so only entries with exactly this
        // cookie are removed.
        removeFlow(dpid, cookie, -1L);
    }

    @Override
    public void initializeSwitch(DataPathId dataPathId) {
        // This and the switch operations below get a new flow manager for the switch on each call
        // and delegate to it; no manager is kept between calls.
        getFlowManager(dataPathId).initializeSwitch(dataPathId);
    }

    @Override
    public void restoreSwitchState(DataPathId dataPathId) {
        getFlowManager(dataPathId).restoreSwitchState(dataPathId);
    }

    @Override
    public void addPortRedirectionsFlow(DataPathId dpid, BigPortNumber port, Set<BigPortNumber> ports, boolean arpToController) {
        getFlowManager(dpid).addPortRedirectionsFlow(dpid, port, ports, arpToController);
    }

    @Override
    public void modifyPortRedirectionsFlow(DataPathId dpid, BigPortNumber port, Set<BigPortNumber> ports, boolean arpToController) {
        getFlowManager(dpid).modifyPortRedirectionsFlow(dpid, port, ports, arpToController);
    }

    @Override
    public void removePortRedirectionsFlow(DataPathId dpid, BigPortNumber port, boolean arpToController) {
        getFlowManager(dpid).removePortRedirectionsFlow(dpid, port, arpToController);
    }

    @Override
    public void removeRoutingEntryFlows(DataPathId dataPathId) {
        getFlowManager(dataPathId).removeRoutingEntryFlows(dataPathId);
    }

    @Override
    public void addRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {
        getFlowManager(dataPathId).addRoutingEntry(dataPathId, arpEntry);
    }

    @Override
    public void removeRoutingEntry(DataPathId dataPathId, ArpEntry arpEntry) {
        getFlowManager(dataPathId).removeRoutingEntry(dataPathId, arpEntry);
    }

    @Override
    public void modifyRoutingEntry(DataPathId dataPathId, ArpEntry oldArpEntry, ArpEntry newArpEntry) {
        getFlowManager(dataPathId).modifyRoutingEntry(dataPathId, oldArpEntry, newArpEntry);
    }

    @Override
    public void removePortDisablingFlows(DataPathId dataPathId) {
        getFlowManager(dataPathId).removePortDisablingFlows(dataPathId);
    }

    @Override
    public void addFlowDisablingConnectionPoint(ConnectionPoint connectionPoint) {
        // The manager is chosen from the switch that the connection point belongs to.
        getFlowManager(connectionPoint.getDpid()).addFlowDisablingConnectionPoint(connectionPoint);
    }

    @Override
    public void removeFlowDisablingConnectionPoint(ConnectionPoint connectionPoint) {
        getFlowManager(connectionPoint.getDpid()).removeFlowDisablingConnectionPoint(connectionPoint);
    }

    @Override
    public void start() {
        if (!running) {
            // All currently known switches are initialised before the listeners start.
            initializeSwitches();
            flowArpListener.start();
            flowTopologyListener.start();
            running = true;
        }
    }

    @Override
    public void stop() {
        if (running) {
            // Flows are cleared switch by switch while the listeners are still running; the
            // listeners stop and the flag clears only after that.
            removeAllFlows();
            removeRoutingFlows();
            removePortDisablingFlows();
            flowArpListener.stop();
            flowTopologyListener.stop();
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private void removePortDisablingFlows() {
        // Covers only the switches the controller reports at this moment.
        for (DataPathInfo dpi : controllerService.getAllDataPathInfo()) {
            removePortDisablingFlows(dpi.dpid());
        }
    }

    private void removeRoutingFlows() {
        for (DataPathInfo dpi : controllerService.getAllDataPathInfo()) {
            removeRoutingEntryFlows(dpi.dpid());
        }
    }

    private void removeAllFlows() {
        for (DataPathInfo dpi : controllerService.getAllDataPathInfo()) {
            restoreSwitchState(dpi.dpid());
        }
    }

    private void initializeSwitches() {
        for (DataPathInfo dpi : controllerService.getAllDataPathInfo()) {
            initializeSwitch(dpi.dpid());
        }
    }

    /**
     * Queries the switch info up to four times and builds a new manager on every call. A switch
     * with no info, or without table 100 or table 200, gets FlowManagerBase. A switch whose table
     * 100 cannot match ETH_DST gets FlowManagerOldProvision, and any other switch gets
     * FlowManagerProvision. Example: tables 100 and 200 are both present, but ETH_DST is missing
     * from table 100's match fields, so FlowManagerOldProvision is chosen.
     */
    private FlowManager getFlowManager(DataPathId dpid) {
        FlowManager flowManager;
        if (deviceInfoProvider.getSwitchInfo(dpid) == null
                || !deviceInfoProvider.getSwitchInfo(dpid).hasTable(100)
                || !deviceInfoProvider.getSwitchInfo(dpid).hasTable(200)) {
            flowManager = new FlowManagerBase(flowClassProviderService, this);
        } else if (!deviceInfoProvider.getSwitchInfo(dpid).getTableInfo(100).getSupportedMatchFields()
                .contains(OxmBasicFieldType.ETH_DST)) {
            flowManager = new FlowManagerOldProvision(flowClassProviderService, this);
        } else {
            flowManager = new FlowManagerProvision(flowClassProviderService, this);
        }
        return flowManager;
    }
}
