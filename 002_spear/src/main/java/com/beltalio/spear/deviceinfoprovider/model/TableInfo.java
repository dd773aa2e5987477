/*
 * Describes one flow table's capabilities: the sets of match fields, actions and instructions it
 * supports, plus a size. Each set starts empty. Each setter stores the given reference without
 * copying it, and each getter returns the held set itself, so edits through either side are
 * shared. SwitchInfo.hasTable treats a size of zero as no table, so a TableInfo created by lookup
 * but never sized counts as absent.
 */
package com.beltalio.spear.deviceinfoprovider.model;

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
     * Stays zero until setSize is called.
     */
    private long size;

    public Set<OxmBasicFieldType> getSupportedMatchFields() {
        return supportedMatchFields;
    }

    public void setSupportedMatchFields(final Set<OxmBasicFieldType> supportedMatchFields) {
        this.supportedMatchFields = supportedMatchFields;
    }

    public Set<ActionType> getSupportedActions() {
        return supportedActions;
    }

    public void setSupportedActions(final Set<ActionType> supportedActions) {
        this.supportedActions = supportedActions;
    }

    public Set<InstructionType> getSupportedInstructions() {
        return supportedInstructions;
    }

    public void setSupportedInstructions(final Set<InstructionType> supportedInstructions) {
        this.supportedInstructions = supportedInstructions;
    }

    public long getSize() {
        return size;
    }

    public void setSize(final long size) {
        this.size = size;
    }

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
