package com.beltalio.spear.businesslogic.flow.model;

import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.businesslogic.flow.model.enums.FlowActionType;

/**
 * Outputs the packet to a port (a switch port or a reserved one such as CONTROLLER, ALL, NORMAL).
 */
public class FlowOutputAction extends FlowAction {

    private final BigPortNumber port;

    public FlowOutputAction(BigPortNumber port) {
        this.port = port;
    }

    public BigPortNumber getPort() {
        return port;
    }

    @Override
    public FlowActionType getType() {
        return FlowActionType.OUTPUT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FlowOutputAction that = (FlowOutputAction) o;
        return port != null ? port.equals(that.port) : that.port == null;
    }

    @Override
    public int hashCode() {
        return 31 * getType().hashCode() + (port != null ? port.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "FlowOutputAction{port=" + (port != null ? port.toLong() : null) + '}';
    }
}
