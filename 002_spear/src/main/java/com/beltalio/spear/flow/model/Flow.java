/*
 * Mutable model of a flow entry: priority, cookie, hard and idle timeouts, table id, match and a
 * set of instructions. Setters return this for chaining, except setTableId, which returns void.
 * equals and hashCode cover every field except tableId, so two flows differing only in table
 * compare equal. toString renders the match and the instructions through their debug strings.
 */
package com.beltalio.spear.flow.model;

import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;

import java.util.HashSet;
import java.util.Set;

/**
 * Model to capture a flow to push out
 *
 */
public class Flow {
	protected int priority;
	protected long cookie;
	protected int hardTimeout;
	protected int idleTimeout;
	protected TableId tableId;
	protected Match match;
	/**
	 * As a HashSet, this keeps no insertion order, and adding an equal instruction twice leaves a
	 * single entry.
	 */
	protected Set<Instruction> instructions = new HashSet<>();
	
	/**
	 * Fields not passed here keep Java defaults: zero for the numbers, null for the table id.
	 */
	public Flow(int priority, Match match, Instruction instruction) {
		this.priority = priority;
		this.match = match;
		this.instructions.add(instruction);
	}

    /**
     * Leaves the match null and the instruction set empty for subclasses to fill in.
     */
    protected Flow() {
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
	
	public void setTableId(TableId tableId) {
		this.tableId = tableId;
	}

	public Match getMatch() {
		return match;
	}

	public Flow setMatch(Match match) {
		this.match = match;
		return this;
	}

	public Set<Instruction> getInstructions() {
		// Returns the internal set itself, so changes made by the caller alter this flow and its
		// hash code.
		return instructions;
	}

	public Flow addInstruction (Instruction instruction) {
		this.instructions.add(instruction);
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Flow flow = (Flow) o;

		if (priority != flow.priority) return false;
		if (cookie != flow.cookie) return false;
		if (hardTimeout != flow.hardTimeout) return false;
		if (idleTimeout != flow.idleTimeout) return false;
		// The match and instructions are compared null-safely. Instructions are compared as sets,
		// so their order never matters.
		if (match != null ? !match.equals(flow.match) : flow.match != null) return false;
		return !(instructions != null ? !instructions.equals(flow.instructions) : flow.instructions != null);

	}

	@Override
	public int hashCode() {
		int result = priority;
		// Folds the 64-bit cookie into 32 bits by XORing its high and low halves. For example,
		// cookie 0x100000001 gives 1 ^ 1 = 0.
		result = 31 * result + (int) (cookie ^ (cookie >>> 32));
		result = 31 * result + hardTimeout;
		result = 31 * result + idleTimeout;
		result = 31 * result + (match != null ? match.hashCode() : 0);
		result = 31 * result + (instructions != null ? instructions.hashCode() : 0);
		return result;
	}

    /**
     * Instructions whose debug strings are identical collapse into one entry in this result.
     */
    private Set <String> instructionsToString() {
        Set <String> result = new HashSet<>();
        for (Instruction instruction : instructions) {
            result.add(instruction.toDebugString());
        }
        return result;
    }

	@Override
	public String toString() {
		// Requires a non-null match, because it calls toDebugString on it directly.
		return "Flow{" +
				"priority=" + priority +
				", cookie=" + cookie +
				", hardTimeout=" + hardTimeout +
				", idleTimeout=" + idleTimeout +
				", match=" + match.toDebugString() +
				", instructions=" + instructionsToString() +
				'}';
	}
}
