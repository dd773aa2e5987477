/*
 * Orders switch JSON objects by their "active" boolean, read through NodeParser, with false mapped
 * to 0 and true to 1. In ascending order inactive switches therefore come before active ones.
 * REVERSE_INSTANCE wraps INSTACE in ReverseComparator.
 */
package com.beltalio.spear.utils.sort.comparators;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.utils.sort.api.Comparator;

public class SwitchActiveComparator implements Comparator<ObjectNode> {


    /**
     * Shared instance; the class holds no fields, so a single object can serve every sort.
     */
    public final static Comparator<ObjectNode> INSTACE = new SwitchActiveComparator();

    public final static Comparator<ObjectNode> REVERSE_INSTANCE = new ReverseComparator<>(SwitchActiveComparator.INSTACE);

    @Override
    public int compare(ObjectNode first, ObjectNode second) {
        Boolean firstValue = NodeParser.getBoolean(first,"active");
        Boolean secondValue = NodeParser.getBoolean(second,"active");

        Integer firstIntegerValue = firstValue ? 1 : 0;
        Integer secondIntegerValue = secondValue ? 1 : 0;

        return firstIntegerValue.compareTo(secondIntegerValue);
    }
}
