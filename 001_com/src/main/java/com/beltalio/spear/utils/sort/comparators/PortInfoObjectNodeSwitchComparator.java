/*
 * Orders port-info JSON objects by their "switch" string, read through NodeParser, using
 * String.compareTo. That comparison is lexicographic and case-sensitive: "sw10" sorts before "sw2"
 * because '1' precedes '2', and "SW1" sorts before "sw1".
 */
package com.beltalio.spear.utils.sort.comparators;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.utils.sort.api.Comparator;

public class PortInfoObjectNodeSwitchComparator implements Comparator<ObjectNode> {

    public final static Comparator<ObjectNode> INSTACE = new PortInfoObjectNodeSwitchComparator();

    public final static Comparator<ObjectNode> REVERSE_INSTANCE = new ReverseComparator<>(PortInfoObjectNodeSwitchComparator.INSTACE);

    @Override
    public int compare(ObjectNode first, ObjectNode second) {
        String firstValue = NodeParser.getString(first,"switch");
        String secondValue = NodeParser.getString(second,"switch");

        return firstValue.compareTo(secondValue);

    }
}
