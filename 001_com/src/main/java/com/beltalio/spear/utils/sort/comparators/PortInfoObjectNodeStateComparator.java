/*
 * Orders port-info JSON objects by their "state" boolean, read through NodeParser. False is turned
 * into 0 and true into 1 before comparing, so ports with a false state come first in ascending
 * order. REVERSE_INSTANCE wraps INSTACE in ReverseComparator to give the opposite direction.
 */
package com.beltalio.spear.utils.sort.comparators;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.utils.sort.api.Comparator;

public class PortInfoObjectNodeStateComparator implements Comparator<ObjectNode> {

    public final static Comparator<ObjectNode> INSTACE = new PortInfoObjectNodeStateComparator();

    public final static Comparator<ObjectNode> REVERSE_INSTANCE = new ReverseComparator<>(PortInfoObjectNodeStateComparator.INSTACE);

    @Override
    public int compare(ObjectNode first, ObjectNode second) {
        Boolean firstValue = NodeParser.getBoolean(first,"state");
        Boolean secondValue = NodeParser.getBoolean(second,"state");

        Integer firstIntegerValue = firstValue ? 1 : 0;
        Integer secondIntegerValue = secondValue ? 1 : 0;

        return firstIntegerValue.compareTo(secondIntegerValue);
    }
}
