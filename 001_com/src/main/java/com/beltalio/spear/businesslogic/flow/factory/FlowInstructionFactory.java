package com.beltalio.spear.businesslogic.flow.factory;

import com.hp.of.lib.dt.TableId;
import com.beltalio.spear.businesslogic.flow.model.FlowAction;
import com.beltalio.spear.businesslogic.flow.model.FlowApplyActionsInstruction;
import com.beltalio.spear.businesslogic.flow.model.FlowGotoTableInstruction;
import com.beltalio.spear.businesslogic.flow.model.FlowInstruction;

import java.util.Arrays;

/**
 * Factory for application instructions
 */
public class FlowInstructionFactory {

    /**
     * Provide applying actions
     * @param actions actions
     * @return apply actions instruction
     */
    public static FlowInstruction applyActions(FlowAction... actions) {
        // Arrays.asList wraps the varargs array as a fixed-size list backed by that array. If no
        // actions are passed, the list is empty. A caller that passes its own array will see later
        // changes to that array in the list.
        return new FlowApplyActionsInstruction(Arrays.asList(actions));
    }

    /**
     * Provide goto table instruction
     * @param tableId target table id
     * @return goto table instruction
     */
    public static FlowInstruction gotoTable(TableId tableId) {
        return new FlowGotoTableInstruction(tableId);
    }
}
