// Stand-in of the controller SDK type LinkListener, written from the program's calls.
package com.hp.sdn.link;

public interface LinkListener {
    void event(LinkEvent event);
}
