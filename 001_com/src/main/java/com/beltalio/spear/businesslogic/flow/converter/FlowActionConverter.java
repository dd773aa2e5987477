/*
 * Translates single actions between the HP OpenFlow library's Action type and the FlowAction
 * model, in both directions. Only output actions and setting the Ethernet destination MAC are
 * handled. Any other action type, or a set-field on another field, throws
 * CaseNotImlementedException. Outgoing actions are built for the protocol version held in PV.
 */
package com.beltalio.spear.businesslogic.flow.converter;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.instr.ActOutput;
import com.hp.of.lib.instr.ActSetField;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.match.FieldFactory;
import com.hp.of.lib.match.MfbEthDst;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.flow.model.FlowAction;
import com.beltalio.spear.businesslogic.flow.model.FlowOutputAction;
import com.beltalio.spear.businesslogic.flow.model.FlowSetMacDstAction;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.exception.CaseNotImlementedException;

import org.springframework.stereotype.Service;

@Service
public class FlowActionConverter {
    /**
     * Read once when the class loads, so every action this converter builds uses the same OpenFlow
     * version.
     */
    private static final ProtocolVersion PV = SpearConfig.getProtocolVersion();

    /**
     * The casts below rely on the reported action type matching the concrete action class.
     */
    public FlowAction convertHPAction(Action action) {
        switch (action.getActionType()) {
            case OUTPUT: {
                ActOutput actOutput = (ActOutput)action;
                return new FlowOutputAction(actOutput.getPort());
            }
            case SET_FIELD: {
                ActSetField actSetField = (ActSetField)action;
                // Only ETH_DST is recognised among set-field actions. For example, a set-field on
                // the IPv4 destination reaches the exception below.
                if (actSetField.getField().getFieldType().equals(OxmBasicFieldType.ETH_DST)) {
                    MfbEthDst ethDstField = (MfbEthDst)actSetField.getField();
                    return new FlowSetMacDstAction(ethDstField.getMacAddress());
                } else {
                    throw new CaseNotImlementedException();
                }
            }
            default:
                throw new CaseNotImlementedException();
        }
    }

    public Action convertFlowAction(FlowAction flowAction) {
        switch (flowAction.getType()) {
            case OUTPUT:
                return convertFlowOutputAction((FlowOutputAction)flowAction);
            case SET_MAC_DST:
                return convertFlowSetMacAction((FlowSetMacDstAction)flowAction);
            default:
                throw new CaseNotImlementedException();
        }
    }

    private Action convertFlowOutputAction(FlowOutputAction flowOutputAction) {
        BigPortNumber port = flowOutputAction.getPort();
        // Output to the controller uses the four-argument factory call with 0xFFFF as the extra
        // argument. Every other port uses the three-argument form.
        if (port.equals(Port.CONTROLLER)) {
            return ActionFactory.createAction(PV, ActionType.OUTPUT, Port.CONTROLLER, 0xFFFF);
        }
        return ActionFactory.createAction(PV, ActionType.OUTPUT, port);

    }

    /**
     * Wraps the MAC in an ETH_DST basic field, the same field type convertHPAction unpacks, so
     * converting back yields a FlowSetMacDstAction again.
     */
    private Action convertFlowSetMacAction(FlowSetMacDstAction flowSetMacDstAction) {
        MacAddress mac = flowSetMacDstAction.getMacAddress();
        return ActionFactory.createAction(PV, ActionType.SET_FIELD,
                FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_DST, mac));
    }
}
