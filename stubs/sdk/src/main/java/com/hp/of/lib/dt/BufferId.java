// Stand-in of the controller SDK type BufferId, written from the program's calls.
package com.hp.of.lib.dt;

/** Switch buffer id; NO_BUFFER (0xffffffff) means the message carries the packet itself. */
public final class BufferId {
    public static final BufferId NO_BUFFER = new BufferId(0xffffffffL);

    private final long id;

    private BufferId(long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BufferId && ((BufferId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return id == 0xffffffffL ? "NO_BUFFER" : Long.toString(id);
    }
}
