// Stand-in of the controller SDK type MessageListener, written from the program's calls.
package com.hp.of.ctl;

public interface MessageListener {
    void event(MessageEvent event);
    void queueEvent(QueueEvent event);
}
