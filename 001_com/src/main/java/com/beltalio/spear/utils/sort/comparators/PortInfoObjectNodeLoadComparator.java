/*
 * Orders port-info JSON objects by their "load" double, but only for ports whose "state" is true.
 * A port with a false state gets -1.0, so in ascending order it comes before every active port
 * whose load is 0 or more. Both sides are read through NodeParser and compared with
 * Double.compareTo.
 */
package com.beltalio.spear.utils.sort.comparators;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.utils.sort.api.Comparator;

public class PortInfoObjectNodeLoadComparator implements Comparator<ObjectNode> {

    public final static Comparator<ObjectNode> INSTACE = new PortInfoObjectNodeLoadComparator();

    public final static Comparator<ObjectNode> REVERSE_INSTANCE = new ReverseComparator<>(PortInfoObjectNodeLoadComparator.INSTACE);

    @Override
    public int compare(ObjectNode first, ObjectNode second) {

        // Example: state false gives -1.0, and state true with load 0.25 gives 0.25, so the
        // inactive port compares lower.
        Double firstValue;
        if(NodeParser.getBoolean(first,"state")) {
            firstValue = NodeParser.getDouble(first, "load");
        } else {
            firstValue = -1.0D;
        }

        Double secondValue;
        if(NodeParser.getBoolean(second,"state")) {
            secondValue = NodeParser.getDouble(second, "load");
        } else {
            secondValue = -1.0D;
        }


        return firstValue.compareTo(secondValue);

    }
}
