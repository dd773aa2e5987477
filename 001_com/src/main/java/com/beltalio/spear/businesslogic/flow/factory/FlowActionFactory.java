package com.beltalio.spear.businesslogic.flow.factory;

import com.hp.of.lib.msg.Port;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.flow.model.FlowAction;
import com.beltalio.spear.businesslogic.flow.model.FlowOutputAction;
import com.beltalio.spear.businesslogic.flow.model.FlowSetMacDstAction;

/**
 * Factory providing application actions
 */
public class FlowActionFactory {

    /**
     * Provide action for sending packet to controller
     * @return action for output packet to controller
     */
    public static FlowAction controllerOutput() {
        // These are application model actions. SimpleActionFactory builds the matching library
        // actions.
        return new FlowOutputAction(Port.CONTROLLER);
    }

    /**
     * Provide action for sending packet to all ports
     * @return action for output packet to all ports
     */
    public static FlowAction allPortsOutput() {
        return new FlowOutputAction(Port.ALL);
    }

    /**
     * Provide action for sending packet to all ports
     * @return action for output packet to all ports
     */
    public static FlowAction floodOutput() {
        // Builds a flood action, unlike allPortsOutput which uses Port.ALL.
        return new FlowOutputAction(Port.FLOOD);
    }

    /**
     * Provide action for output matching packets retaining the NORMAL method
     * @return action for output matching packets retaining the NORMAL method
     */
    public static FlowAction normalOutput() {
        return new FlowOutputAction(Port.NORMAL);
    }

    /**
     * Provide action for sending packet to defined port
     * @param portNumber target port number
     * @return action for output packet to defined port
     */
    public static FlowAction portOutput(BigPortNumber portNumber) {
        return new FlowOutputAction(portNumber);
    }

    /**
     * Provide action for sending packet to defined port
     * @param portNumber target port number
     * @return action for output packet to defined port
     */
    public static FlowAction portOutput(long portNumber) {
        // The long is wrapped with BigPortNumber.bpn, so the result matches the BigPortNumber
        // overload for the same number.
        return new FlowOutputAction(BigPortNumber.bpn(portNumber));
    }

    /**
     * Provide action that sets the destination MAC address of matching packets to the given
     * address.
     */
    public static FlowAction setMacDst(MacAddress macAddress) {
        return new FlowSetMacDstAction(macAddress);
    }
}
