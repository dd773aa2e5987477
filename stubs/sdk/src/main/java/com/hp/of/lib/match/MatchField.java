// Stand-in of the controller SDK type MatchField, written from the program's calls.
package com.hp.of.lib.match;

import java.util.Objects;

/** One match field; equal by (class, type, value, mask), so factory-made and read-back fields compare equal. */
public abstract class MatchField {
    private final OxmBasicFieldType type;
    final Object value;
    private final Object mask;

    MatchField(OxmBasicFieldType type, Object value, Object mask) {
        this.type = Objects.requireNonNull(type);
        this.value = Objects.requireNonNull(value);
        this.mask = mask;
    }

    public OxmBasicFieldType getFieldType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MatchField f = (MatchField) o;
        return type == f.type && value.equals(f.value) && Objects.equals(mask, f.mask);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value, mask);
    }

    @Override
    public String toString() {
        return type + "=" + value + (mask == null ? "" : "/" + mask);
    }
}
