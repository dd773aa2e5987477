// Stand-in of the controller SDK type LinkEvent, written from the program's calls.
package com.hp.sdn.link;

import com.hp.sdn.model.Link;

public interface LinkEvent {
    Type type();
    Link subject();

    enum Type {
        LINK_ADDED, LINK_REMOVED
    }
}
