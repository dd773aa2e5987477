/*
 * Wraps one value with a flag that setValue turns on and nothing turns off, so setting null still
 * counts as a change.
 */
package com.beltalio.spear.businesslogic.hosts.model;

import java.util.function.Consumer;

public class Change<T> {
    T value;
    boolean changed;

    public T value() {
        return value;
    }

    public boolean changed() {
        return changed;
    }

    public void setValue(T value) {
        this.value = value;
        changed = true;
    }

    public void consumeIfChanged(final Consumer<T> consumer) {
        if (changed) {
            consumer.accept(value);
        }
    }

    /**
     * A null otherValue passes any non-null value on, even one never set; otherwise the value must
     * be set and differ, so setting 5 over 5 does nothing.
     */
    public void consumeIfChanged(final T otherValue, final Consumer<T> consumer) {
        if (otherValue == null) {
            if (value != null) {
                consumer.accept(value);
            }
        } else if (changed && !otherValue.equals(value)) {
            consumer.accept(value);
        }
    }

    @Override
    public String toString() {
        return "Change{" +
                "value=" + value +
                ", changed=" + changed +
                '}';
    }
}
