// Stand-in of the controller SDK type DataPathEvent, written from the program's calls.
package com.hp.of.ctl;

import com.hp.of.lib.dt.DataPathId;

public interface DataPathEvent {
    DataPathId dpid();
    OpenflowEventType type();
}
