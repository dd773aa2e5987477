// Stand-in of the controller SDK type LinkService, written from the program's calls.
package com.hp.sdn.link;

import com.hp.sdn.model.Link;

import java.util.Iterator;

/** Controller-discovered inter-switch links. */
public interface LinkService {
    Iterator<Link> getLinks();
    void addListener(LinkListener listener);
    void removeListener(LinkListener listener);
}
