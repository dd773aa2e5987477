package com.beltalio.spear.businesslogic.flow.model;

import com.beltalio.spear.businesslogic.flow.model.enums.FlowInstructionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Applies the actions in order. An empty list drops the packet.
 */
public class FlowApplyActionsInstruction extends FlowInstruction {

    private final List<FlowAction> actions;

    /**
     * The list is copied, so later changes to the caller's list or array do not show here.
     */
    public FlowApplyActionsInstruction(List<FlowAction> actions) {
        this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
    }

    public List<FlowAction> getActions() {
        return actions;
    }

    @Override
    public FlowInstructionType getType() {
        return FlowInstructionType.APPLY_ACTIONS;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FlowApplyActionsInstruction that = (FlowApplyActionsInstruction) o;
        return actions.equals(that.actions);
    }

    @Override
    public int hashCode() {
        return 31 * getType().hashCode() + actions.hashCode();
    }

    @Override
    public String toString() {
        return "FlowApplyActionsInstruction{actions=" + actions + '}';
    }
}
