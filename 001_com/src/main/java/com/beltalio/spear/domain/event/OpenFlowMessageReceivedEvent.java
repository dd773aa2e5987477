/*
 * Pairs an OpenFlow message with the datapath id of the switch it came from. Both are set once by
 * the constructor and only read through getters.
 */
package com.beltalio.spear.domain.event;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OpenflowMessage;

public class OpenFlowMessageReceivedEvent {
    private DataPathId dataPathId;
    private OpenflowMessage message;

    public OpenFlowMessageReceivedEvent(DataPathId dataPathId, OpenflowMessage message) {
        this.dataPathId = dataPathId;
        this.message = message;
    }

    public DataPathId getDataPathId() {
        return dataPathId;
    }

    public OpenflowMessage getMessage() {
        return message;
    }
}
