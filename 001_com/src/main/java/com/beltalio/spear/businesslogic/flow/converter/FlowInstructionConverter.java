/*
 * Converts OpenFlow instructions between the HP library's Instruction type and the FlowInstruction
 * model, and hands each contained action to FlowActionConverter. Apply-actions instructions are
 * converted action by action, keeping list order. Goto-table instructions carry only their table
 * id across. Any other instruction type throws CaseNotImlementedException, and one unsupported
 * action inside an apply-actions list makes the whole conversion throw.
 */
package com.beltalio.spear.businesslogic.flow.converter;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.instr.InstrApplyActions;
import com.hp.of.lib.instr.InstrGotoTable;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.instr.InstructionFactory;
import com.hp.of.lib.instr.InstructionType;
import com.beltalio.spear.businesslogic.flow.model.FlowAction;
import com.beltalio.spear.businesslogic.flow.model.FlowApplyActionsInstruction;
import com.beltalio.spear.businesslogic.flow.model.FlowGotoTableInstruction;
import com.beltalio.spear.businesslogic.flow.model.FlowInstruction;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.exception.CaseNotImlementedException;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowInstructionConverter {
    /**
     * Read once when the class loads, so every built instruction shares one OpenFlow version with
     * the actions from FlowActionConverter.
     */
    private static final ProtocolVersion PV = SpearConfig.getProtocolVersion();

    /**
     * Both conversion directions route individual actions through this converter.
     */
    private final FlowActionConverter flowActionConverter;

    @Autowired
    public FlowInstructionConverter(FlowActionConverter flowActionConverter) {
        this.flowActionConverter = flowActionConverter;
    }

//   ##################   from HPOFOND to flow   ##################
    public FlowInstruction convertHPInstruction(Instruction instruction) {
        switch (instruction.getInstructionType()) {
            case APPLY_ACTIONS: {
                InstrApplyActions instrApplyActions = (InstrApplyActions)instruction;
                // Collectors.toList keeps the library's action order, which matters because apply
                // actions run in sequence. The first unsupported action aborts the stream with an
                // exception.
                List<FlowAction> flowActions = instrApplyActions.getActionList()
                        .stream()
                        .map(flowActionConverter::convertHPAction)
                        .collect(Collectors.toList());

                return new FlowApplyActionsInstruction(flowActions);
            }
            case GOTO_TABLE: {
                InstrGotoTable instrGotoTable = (InstrGotoTable)instruction;
                // The table id is copied as-is, with no remapping like
                // FlowBuilderProvisionMininet.getTableId.
                return new FlowGotoTableInstruction(instrGotoTable.getTableId());
            }
            default:
                throw new CaseNotImlementedException();
        }

    }

//    #################   from flow to HPOFOND   ##################
    public Instruction convertFlowInstruction(FlowInstruction flowInstruction) {
        switch (flowInstruction.getType()) {
            case APPLY_ACTIONS: {
                FlowApplyActionsInstruction flowApplyActionsInstruction = (FlowApplyActionsInstruction)flowInstruction;
                return convertFlowApplyActionsInstruction(flowApplyActionsInstruction);
            }
            case GOTO_TABLE: {
                FlowGotoTableInstruction flowGotoTableInstruction = (FlowGotoTableInstruction)flowInstruction;
                // This is the reverse of the goto-table branch above; the id again passes through
                // unchanged.
                return InstructionFactory.createInstruction(PV, InstructionType.GOTO_TABLE,
                        flowGotoTableInstruction.getTableId());
            }
            default:
                throw new CaseNotImlementedException();
        }
    }

    private Instruction convertFlowApplyActionsInstruction(FlowApplyActionsInstruction flowApplyActionsInstruction) {
        // Builds a mutable instruction, appends each converted action in model order, then freezes
        // it. An empty action list yields an apply-actions instruction with no actions.
        InstrMutableAction instruction = InstructionFactory.createMutableInstruction(PV,
                InstructionType.APPLY_ACTIONS);
        for (FlowAction action : flowApplyActionsInstruction.getActions()) {
            instruction.addAction(flowActionConverter.convertFlowAction(action));
        }

        // The frozen result is cast to Instruction so both switch branches return the same type.
        return (Instruction) instruction.toImmutable();
    }
}
