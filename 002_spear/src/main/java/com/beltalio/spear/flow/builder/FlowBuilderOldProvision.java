/*
 * Builds the flows for a layout where table 100 does IPv4 routing by destination address and table
 * 200 does the layer-2 work. It inherits the parent's flow builders and moves three of them to
 * table 200: table-miss-to-controller, broadcast and MAC routing. It adds three table-100 entries:
 * an exact IPv4 route, a priority-0 catch-all that hands packets to normal forwarding, and an
 * empty-match jump to table 200. Each flow takes its priority and cookie from the flow class
 * service held by the superclass, except the normal-forwarding catch-all, whose priority is the
 * literal 0.
 */
package com.beltalio.spear.flow.builder;

import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.FieldFactory;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MutableMatch;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.flow.api.FlowClassProviderService;
import com.beltalio.spear.flow.factory.SimpleActionFactory;
import com.beltalio.spear.flow.factory.SimpleInstructionFactory;
import com.beltalio.spear.flow.model.Flow;

import java.util.Set;

public class FlowBuilderOldProvision extends FlowBuilderProvision {

    public FlowBuilderOldProvision(FlowClassProviderService flowClassProviderService) {
        super(flowClassProviderService);
    }

    /**
     * The ETH_TYPE IPv4 field goes in before IPV4_DST because OpenFlow requires the ether-type
     * prerequisite for IPv4 match fields. The flow uses the IP routing class's base cookie with no
     * offset.
     */
    public Flow createIpRoutingFlow(IpAddress ipAddress, BigPortNumber outputPort) {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IPV4_DST, ipAddress));

        final Instruction instruction = SimpleInstructionFactory.applyActions(
                SimpleActionFactory.portOutput(outputPort));
        final Flow flow = new Flow(flowClassProviderService.getIpRoutingFlowClass().priority(), match, instruction);
        flow.setCookie(flowClassProviderService.getIpRoutingFlowClass().baseCookie());
        flow.setTableId(TableId.valueOf(100));
        return flow;
    }

    /**
     * With an empty match and priority 0, the lowest OpenFlow priority, this entry catches only
     * packets that no other table-100 entry matches. It passes them to the switch's normal
     * forwarding.
     */
    public Flow createHPNormalTable100Miss() {
        final MutableMatch match = MatchFactory.createMatch(PV);

        final Instruction instruction = SimpleInstructionFactory.applyActions(SimpleActionFactory.normalOutput());
        final Flow flow = new Flow(0, match, instruction);
        flow.setTableId(TableId.valueOf(100));
        flow.setCookie(flowClassProviderService.getHPIpNormal().baseCookie());
        return flow;
    }

    /**
     * This is also an empty match in table 100, but its priority comes from its flow class.
     * Whether it or the priority-0 normal entry catches an unmatched packet depends on that
     * configured value.
     */
    public Flow createGotoTable200() {
        final MutableMatch match = MatchFactory.createMatch(PV);

        final Instruction instruction = SimpleInstructionFactory.gotoTable(TableId.valueOf(200));
        final Flow flow = new Flow(flowClassProviderService.getGotoTable200FlowClass().priority(), match, instruction);
        flow.setTableId(TableId.valueOf(100));
        flow.setCookie(flowClassProviderService.getGotoTable200FlowClass().baseCookie());
        return flow;
    }

    @Override
    public Flow createTableMissControllerRedirectionFlow() {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));

        final Instruction instruction = SimpleInstructionFactory.applyActions(SimpleActionFactory.controllerOutput());
        final Flow flow = new Flow(flowClassProviderService.getTableMissFlowClass().priority(), match, instruction);
        flow.setTableId(TableId.valueOf(200));
        flow.setCookie(flowClassProviderService.getTableMissFlowClass().baseCookie() + 1);
        return flow;
    }

    @Override
    public Flow createBroadcastFlow(BigPortNumber fromPort, Set<BigPortNumber> toPorts) {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_DST, MacAddress.BROADCAST));
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IN_PORT, fromPort));
        final Action actions[] = new Action[toPorts.size()];
        int i = 0;
        for (BigPortNumber toPort : toPorts) {
            actions[i] = SimpleActionFactory.portOutput(toPort);
            i++;
        }
        final Instruction instruction = SimpleInstructionFactory.applyActions(actions);
        final Flow flow = new Flow(flowClassProviderService.getBroadcastFlowClass().priority(), match, instruction);
        flow.setTableId(TableId.valueOf(200));
        flow.setCookie(flowClassProviderService.getBroadcastFlowClass().baseCookie() + 1);
        return flow;
    }

    @Override
    public Flow createMacRoutingFlow(MacAddress macAddress, BigPortNumber outputPort) {
        final MutableMatch match = MatchFactory.createMatch(PV);
        match.addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_DST, macAddress));

        final Instruction instruction = SimpleInstructionFactory.applyActions(
                SimpleActionFactory.portOutput(outputPort));
        final Flow flow = new Flow(flowClassProviderService.getMacRoutingFlowClass().priority(), match, instruction);
        flow.setCookie(flowClassProviderService.getMacRoutingFlowClass().baseCookie());
        flow.setTableId(TableId.valueOf(200));
        return flow;
    }
}
