package com.beltalio.spear.businesslogic.flow.factory;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.config.SpearConfig;

/**
 * Factory providing open flow actions
 */
public class SimpleActionFactory {

    /**
     * Read once when the class loads. Later changes to the configured protocol version are not
     * picked up by these actions.
     */
    private static final ProtocolVersion PV = SpearConfig.getProtocolVersion();

    /**
     * Provide action for sending packet to controller
     * @return action for output packet to controller
     */
    public static Action controllerOutput() {
        // Only the controller output passes an extra argument, 0xff_ff (65535). The other outputs
        // call the factory without it.
        return ActionFactory.createAction(PV, ActionType.OUTPUT, Port.CONTROLLER, 0xff_ff);
    }

    /**
     * Provide action for sending packet to all ports
     * @return action for output packet to all ports
     */
    public static Action allPortsOutput() {
        return ActionFactory.createAction(PV, ActionType.OUTPUT, Port.ALL);
    }

    /**
     * Provide action for sending packet to all ports
     * @return action for output packet to all ports
     */
    public static Action floodOutput() {
        // Unlike allPortsOutput, this uses Port.FLOOD.
        return ActionFactory.createAction(PV, ActionType.OUTPUT, Port.FLOOD);
    }

    /**
     * Provide action for output matching packets retaining the NORMAL method
     * @return action for output matching packets retaining the NORMAL method
     */
    public static Action normalOutput() {
        return ActionFactory.createAction(PV, ActionType.OUTPUT, Port.NORMAL);
    }

    /**
     * Provide action for sending packet to defined port
     * @param portNumber target port number
     * @return action for output packet to defined port
     */
    public static Action portOutput(BigPortNumber portNumber) {
        return ActionFactory.createAction(PV, ActionType.OUTPUT, portNumber);
    }

    /**
     * Provide action for sending packet to defined port
     * @param portNumber target port number
     * @return action for output packet to defined port
     */
    public static Action portOutput(long portNumber) {
        // Same as the BigPortNumber overload after wrapping the long with BigPortNumber.bpn.
        return ActionFactory.createAction(PV, ActionType.OUTPUT, BigPortNumber.bpn(portNumber));
    }
}
