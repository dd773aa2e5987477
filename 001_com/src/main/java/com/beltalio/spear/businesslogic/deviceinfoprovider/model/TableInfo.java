/*
 * Records the capabilities of one flow table: the match fields, actions and instructions it
 * supports, and its size. The sets start empty, and each setter stores the reference it is given,
 * so later changes to that set are seen here and the getters hand out the stored set itself.
 */
package com.beltalio.spear.businesslogic.deviceinfoprovider.model;

import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.match.OxmBasicFieldType;

import java.util.HashSet;
import java.util.Set;

public class TableInfo {
    private Set<OxmBasicFieldType> supportedMatchFields = new HashSet<>();
    private Set<ActionType> supportedActions = new HashSet<>();
    private Set<InstructionType> supportedInstructions = new HashSet<>();
    /**
     * Defaults to 0, which SwitchInfo.hasTable treats as the table not being present.
     */
    private long size;

    public Set<OxmBasicFieldType> getSupportedMatchFields() {
        return supportedMatchFields;
    }

    /**
     * Passing null replaces the empty default, and the getter would then return null.
     */
    public void setSupportedMatchFields(Set<OxmBasicFieldType> supportedMatchFields) {
        this.supportedMatchFields = supportedMatchFields;
    }

    public Set<ActionType> getSupportedActions() {
        return supportedActions;
    }

    public void setSupportedActions(Set<ActionType> supportedActions) {
        this.supportedActions = supportedActions;
    }

    public Set<InstructionType> getSupportedInstructions() {
        return supportedInstructions;
    }

    public void setSupportedInstructions(Set<InstructionType> supportedInstructions) {
        this.supportedInstructions = supportedInstructions;
    }


    public long getSize() { return size; }

    public void setSize(long size) { this.size = size; }

    @Override
    public String toString() {
        return "TableInfo{" +
                "supportedMatchFields=" + supportedMatchFields +
                ", supportedActions=" + supportedActions +
                ", supportedInstructions=" + supportedInstructions +
                ", size=" + size +
                '}';
    }
}
