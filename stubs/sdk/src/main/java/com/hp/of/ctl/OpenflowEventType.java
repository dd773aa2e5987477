// Stand-in of the controller SDK type OpenflowEventType, written from the program's calls.
package com.hp.of.ctl;

public enum OpenflowEventType {
    DATAPATH_CONNECTED, DATAPATH_READY, DATAPATH_DISCONNECTED
}
