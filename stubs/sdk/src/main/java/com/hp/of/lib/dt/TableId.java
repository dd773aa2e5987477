// Stand-in of the controller SDK type TableId, written from the program's calls.
package com.hp.of.lib.dt;

/** Flow table id 0..255; ALL (0xff) addresses every table. */
public final class TableId {
    public static final TableId ALL = new TableId(0xff);

    private final int id;

    private TableId(int id) {
        if (id < 0 || id > 0xff) {
            throw new IllegalArgumentException("Table id out of range: " + id);
        }
        this.id = id;
    }

    public static TableId valueOf(int id) {
        return new TableId(id);
    }

    public int toInt() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TableId && ((TableId) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return Integer.toString(id);
    }
}
