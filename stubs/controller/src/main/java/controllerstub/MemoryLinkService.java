// Stand-in of the controller host: LinkService that holds the inter-switch links the network commands lay.
package controllerstub;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.link.LinkEvent;
import com.hp.sdn.link.LinkListener;
import com.hp.sdn.link.LinkService;
import com.hp.sdn.model.ConnectionPoint;
import com.hp.sdn.model.ElementId;
import com.hp.sdn.model.InterfaceId;
import com.hp.sdn.model.Link;
import com.hp.util.ip.BigPortNumber;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/** A cable between two switch ports is held as two links, one per direction, as the controller discovers them. */
public class MemoryLinkService implements LinkService {
    private final CopyOnWriteArrayList<Link> links = new CopyOnWriteArrayList<>();
    private final List<LinkListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public Iterator<Link> getLinks() {
        return new ArrayList<>(links).iterator();
    }

    @Override
    public void addListener(LinkListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(LinkListener listener) {
        listeners.remove(listener);
    }

    /** Lays a cable between the two ports: adds both directions that are not held yet and tells the listeners. */
    public void addLink(DataPathId dpid1, long port1, DataPathId dpid2, long port2) {
        ConnectionPoint a = new Point(dpid1, port1);
        ConnectionPoint b = new Point(dpid2, port2);
        for (Link link : new Link[] {new Cable(a, b), new Cable(b, a)}) {
            if (links.addIfAbsent(link)) {
                fire(LinkEvent.Type.LINK_ADDED, link);
            }
        }
    }

    /** Pulls the cable between the two ports: removes both directions and tells the listeners. */
    public void removeLink(DataPathId dpid1, long port1, DataPathId dpid2, long port2) {
        ConnectionPoint a = new Point(dpid1, port1);
        ConnectionPoint b = new Point(dpid2, port2);
        for (Link link : new Link[] {new Cable(a, b), new Cable(b, a)}) {
            if (links.remove(link)) {
                fire(LinkEvent.Type.LINK_REMOVED, link);
            }
        }
    }

    /** Removes every link that starts or ends at the switch (it left the network). */
    public void removeLinksOf(DataPathId dpid) {
        ElementId element = new Element(dpid);
        for (Link link : links) {
            if (link.src().elementId().equals(element) || link.dst().elementId().equals(element)) {
                links.remove(link);
                fire(LinkEvent.Type.LINK_REMOVED, link);
            }
        }
    }

    private void fire(LinkEvent.Type type, Link link) {
        LinkEvent event = new LinkEvent() {
            @Override
            public Type type() {
                return type;
            }

            @Override
            public Link subject() {
                return link;
            }
        };
        for (LinkListener listener : listeners) {
            try {
                listener.event(event);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private static final class Cable implements Link {
        private final ConnectionPoint src;
        private final ConnectionPoint dst;

        Cable(ConnectionPoint src, ConnectionPoint dst) {
            this.src = src;
            this.dst = dst;
        }

        @Override
        public ConnectionPoint src() {
            return src;
        }

        @Override
        public ConnectionPoint dst() {
            return dst;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cable && src.equals(((Cable) o).src) && dst.equals(((Cable) o).dst);
        }

        @Override
        public int hashCode() {
            return Objects.hash(src, dst);
        }

        @Override
        public String toString() {
            return src + " -> " + dst;
        }
    }

    private static final class Point implements ConnectionPoint, InterfaceId {
        private final Element element;
        private final BigPortNumber port;

        Point(DataPathId dpid, long port) {
            this.element = new Element(dpid);
            this.port = BigPortNumber.valueOf(port);
        }

        @Override
        public ElementId elementId() {
            return element;
        }

        @Override
        public InterfaceId interfaceId() {
            return this;
        }

        @Override
        public BigPortNumber port() {
            return port;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Point && element.equals(((Point) o).element) && port.equals(((Point) o).port);
        }

        @Override
        public int hashCode() {
            return Objects.hash(element, port);
        }

        @Override
        public String toString() {
            return element + "/" + port;
        }
    }

    /** Its text is the switch's datapath id, as the program reads it back. */
    private static final class Element implements ElementId {
        private final DataPathId dpid;

        Element(DataPathId dpid) {
            this.dpid = dpid;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Element && dpid.equals(((Element) o).dpid);
        }

        @Override
        public int hashCode() {
            return dpid.hashCode();
        }

        @Override
        public String toString() {
            return dpid.toString();
        }
    }
}
