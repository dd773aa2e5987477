// Stand-in of the controller SDK type MessageEvent, written from the program's calls.
package com.hp.of.ctl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OpenflowMessage;

public interface MessageEvent {
    DataPathId dpid();
    OpenflowMessage msg();
}
