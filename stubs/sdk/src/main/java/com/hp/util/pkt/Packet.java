// Stand-in of the controller SDK type Packet (layers outer to inner), written from the program's calls.
package com.hp.util.pkt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Packet {
    private final List<Protocol> layers;

    public Packet(Protocol... layers) {
        this(Arrays.asList(layers));
    }

    public Packet(List<Protocol> layers) {
        this.layers = Collections.unmodifiableList(new ArrayList<>(layers));
    }

    List<Protocol> layers() {
        return layers;
    }

    /** The layer with the given id, or null when the packet has none. */
    @SuppressWarnings("unchecked")
    public <T extends Protocol> T get(ProtocolId id) {
        for (Protocol p : layers) {
            if (p.id() == id) {
                return (T) p;
            }
        }
        return null;
    }

    public boolean has(ProtocolId id) {
        return get(id) != null;
    }

    public ProtocolId innermostId() {
        return layers.isEmpty() ? ProtocolId.UNKNOWN : layers.get(layers.size() - 1).id();
    }

    public List<ProtocolId> protocolIds() {
        List<ProtocolId> ids = new ArrayList<>();
        for (Protocol p : layers) {
            ids.add(p.id());
        }
        return ids;
    }

    public String toDebugString() {
        StringBuilder sb = new StringBuilder();
        for (Protocol p : layers) {
            sb.append(sb.length() == 0 ? "" : "\n").append(p);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "Packet" + protocolIds();
    }
}
