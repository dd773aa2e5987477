// Stand-in of the controller SDK type DataPathListener, written from the program's calls.
package com.hp.of.ctl;

public interface DataPathListener {
    void event(DataPathEvent event);
    void queueEvent(QueueEvent event);
}
