/*
 * Orders port-info JSON objects by their "download" long, but only for ports whose "state" is
 * true. A port with a false state gets -1, so in ascending order it comes before every active port
 * whose download is 0 or more. Both sides are read through NodeParser and compared with
 * Long.compareTo.
 */
package com.beltalio.spear.utils.sort.comparators;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.utils.sort.api.Comparator;

public class PortInfoObjectNodeDownloadComparator implements Comparator<ObjectNode> {

    public final static Comparator<ObjectNode> INSTACE = new PortInfoObjectNodeDownloadComparator();

    public final static Comparator<ObjectNode> REVERSE_INSTANCE = new ReverseComparator<>(PortInfoObjectNodeDownloadComparator.INSTACE);

    @Override
    public int compare(ObjectNode first, ObjectNode second) {

        // Example: state false gives -1, and state true with download 500 gives 500, so the
        // inactive port compares lower.
        Long firstValue;
        if(NodeParser.getBoolean(first,"state")) {
            firstValue = NodeParser.getLong(first, "download");
        } else {
            firstValue = -1L;
        }

        Long secondValue;
        if(NodeParser.getBoolean(second,"state")) {
            secondValue = NodeParser.getLong(second, "download");
        } else {
            secondValue = -1L;
        }


        return firstValue.compareTo(secondValue);

    }
}
