package com.beltalio.spear.businesslogic.flow.model;

import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.flow.model.enums.FlowActionType;

/**
 * Rewrites the destination MAC address of the packet.
 */
public class FlowSetMacDstAction extends FlowAction {

    private final MacAddress macAddress;

    public FlowSetMacDstAction(MacAddress macAddress) {
        this.macAddress = macAddress;
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    @Override
    public FlowActionType getType() {
        return FlowActionType.SET_MAC_DST;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FlowSetMacDstAction that = (FlowSetMacDstAction) o;
        return macAddress != null ? macAddress.equals(that.macAddress) : that.macAddress == null;
    }

    @Override
    public int hashCode() {
        return 31 * getType().hashCode() + (macAddress != null ? macAddress.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "FlowSetMacDstAction{macAddress=" + macAddress + '}';
    }
}
