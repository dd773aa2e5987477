/*
 * A mutable value object for one switch flow entry: priority, cookie, hard and idle timeouts,
 * table id, a set of match fields and an ordered list of instructions. Most setters return the
 * same instance, so calls can be chained while a flow is built. equals and hashCode cover every
 * field, which lets flows sit in hash sets and be compared as whole sets. toString puts each field
 * on its own line.
 */
package com.beltalio.spear.businesslogic.flow.model;

import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.match.MatchField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Flow {

    private int priority;
    private long cookie;
    private int hardTimeout;
    private int idleTimeout;
    private TableId tableId;
    /**
     * Held in a set, so duplicate match fields collapse, and their order never affects equality.
     */
    private Set<MatchField> matchFields = new HashSet<>();
    /**
     * Held in a list, so instruction order is kept and does affect equality.
     */
    private List<FlowInstruction> instructions = new ArrayList<>();

    public Flow(int priority) {
        this.priority = priority;
    }

    /**
     * The given set is stored by reference, not copied, so later addMatchField calls change the
     * caller's set as well.
     */
    public Flow(int priority, Set<MatchField> matchFields) {
        this(priority);
        this.matchFields = matchFields;
    }

    /**
     * The single instruction is appended to the fresh empty list from the field initializer.
     */
    public Flow(int priority, Set<MatchField> matchFields, FlowInstruction instruction) {
        this(priority, matchFields);
        this.addInstruction(instruction);
    }

    public int getPriority() {
        return priority;
    }

    public Flow setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getCookie() {
        return cookie;
    }

    public Flow setCookie(long cookie) {
        this.cookie = cookie;
        return this;
    }

    public int getHardTimeout() {
        return hardTimeout;
    }

    public Flow setHardTimeout(int hardTimeout) {
        this.hardTimeout = hardTimeout;
        return this;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public Flow setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
        return this;
    }

    public TableId getTableId() {
        return tableId;
    }

    /**
     * Unlike the other setters this returns void, so it cannot sit inside a chain of setter calls.
     */
    public void setTableId(TableId tableId) {
        this.tableId = tableId;
    }

    /**
     * Returns the live set, not a copy, so callers that change it change this flow and its hash
     * code.
     */
    public Set<MatchField> getMatchFields() {
        return matchFields;
    }

    public Flow addMatchField(MatchField matchField) {
        this.matchFields.add(matchField);
        return this;
    }

    public Flow addMatchFields(Set<MatchField> matchFields) {
        this.matchFields.addAll(matchFields);
        return this;
    }

    /**
     * Returns the live list, so changes made through it also change this flow.
     */
    public List<FlowInstruction> getInstructions() {
        return instructions;
    }

    public Flow addInstructions(List<FlowInstruction> instructions) {
        this.instructions.addAll(instructions);
        return this;
    }

    public Flow addInstruction(FlowInstruction instruction) {
        this.instructions.add(instruction);
        return this;
    }

    /**
     * Match fields are compared as sets, so their order does not matter, while instructions are
     * compared as lists, so the same instructions in another order make two flows unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Flow flow = (Flow) o;
        if (priority != flow.priority) return false;
        if (cookie != flow.cookie) return false;
        if (hardTimeout != flow.hardTimeout) return false;
        if (idleTimeout != flow.idleTimeout) return false;
        if (tableId != null ? !tableId.equals(flow.tableId) : flow.tableId != null) return false;
        if (matchFields != null ? !matchFields.equals(flow.matchFields) : flow.matchFields != null) return false;
        if (instructions != null) {
            if (flow.instructions == null) {
                return instructions.isEmpty();
            }
            return instructions.equals(flow.instructions);
        }
        return flow.instructions == null || flow.instructions.isEmpty();
    }

    @Override
    public int hashCode() {
        int result = priority;
        // Folds the 64-bit cookie into an int by XOR-ing its two halves, e.g. cookie 0x1_00000001
        // gives 1 ^ 1 = 0 in the low word.
        result = 31 * result + (int) (cookie ^ (cookie >>> 32));
        result = 31 * result + hardTimeout;
        result = 31 * result + idleTimeout;
        result = 31 * result + (tableId != null ? tableId.hashCode() : 0);
        result = 31 * result + (matchFields != null ? matchFields.hashCode() : 0);
        result = 31 * result + (instructions != null ? instructions.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "\nFlow{" +
                "\npriority=" + priority +
                ", \ncookie=" + cookie +
                ", \nhardTimeout=" + hardTimeout +
                ", \nidleTimeout=" + idleTimeout +
                ", \ntableId=" + tableId +
                ", \nmatch=" + matchFields +
                ", \ninstructions=" + instructions +
                '}';
    }
}
