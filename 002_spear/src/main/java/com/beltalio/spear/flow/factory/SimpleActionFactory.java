/*
 * Static helpers that build OpenFlow OUTPUT actions aimed at the controller, all ports, flood,
 * normal processing or one given port. Each action uses the protocol version read from SpearConfig
 * when the class loads.
 */
package com.beltalio.spear.flow.factory;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.config.SpearConfig;

public class SimpleActionFactory {
    
    /**
     * Read once when the class initialises and fixed afterwards, so every action built here uses
     * the same version.
     */
    private static final ProtocolVersion PV = SpearConfig.getProtocolVersion();

    public static Action controllerOutput() {
        // Only the controller output passes a fourth argument, 0xffff, to createAction; the other
        // outputs give just the port.
        return ActionFactory.createAction(PV, ActionType.OUTPUT, Port.CONTROLLER, 0xffff);
    }
    
    public static Action allPortsOutput() {
        return ActionFactory.createAction(PV, ActionType.OUTPUT, Port.ALL);
    }
    
    public static Action floodOutput() {
        return ActionFactory.createAction(PV, ActionType.OUTPUT, Port.FLOOD);
    }
    
    public static Action normalOutput() {
        return ActionFactory.createAction(PV, ActionType.OUTPUT, Port.NORMAL);
    }  
    
    public static Action portOutput(BigPortNumber portNumber) {
        return ActionFactory.createAction(PV, ActionType.OUTPUT, portNumber);
    }
    
    public static Action portOutput(long portNumber) {
        // Wraps the raw long with BigPortNumber.bpn and then builds the same action as the
        // overload above.
        return ActionFactory.createAction(PV, ActionType.OUTPUT, BigPortNumber.bpn(portNumber));
    }      

    
}
