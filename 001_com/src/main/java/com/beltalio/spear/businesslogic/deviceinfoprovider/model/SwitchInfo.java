/*
 * Collects what is known about one switch: a PortInfo for each port number and a TableInfo for
 * each table id. The getters for both maps return the live maps, so changes made by callers go
 * straight into this object. The reset helpers loop over every registered port and clear one kind
 * of counter, or all three storm blocker counters.
 */
package com.beltalio.spear.businesslogic.deviceinfoprovider.model;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class SwitchInfo {
    private DataPathId dataPathId;
    private HashMap<BigPortNumber, PortInfo> ports = new HashMap<BigPortNumber, PortInfo>();
    private HashMap<Integer, TableInfo> tables = new HashMap<Integer, TableInfo>();

    public SwitchInfo(DataPathId dataPathId) {
        this.dataPathId = dataPathId;
    }

    public DataPathId getDataPathId() {
        return dataPathId;
    }

    public HashMap<BigPortNumber, PortInfo> getPortsData() { return ports;  }

    /**
     * Gives an empty Optional for a port that was never added, and unlike getTableInfo it does not
     * create an entry.
     */
    public Optional<PortInfo> getPortInfo(BigPortNumber portNumber) {
        return Optional.ofNullable(ports.get(portNumber));
    }

    /**
     * Adding a port number that is already present replaces its PortInfo and the counters and
     * samples that came with it.
     */
    public void addPortInfo(BigPortNumber portNumber, PortInfo portInfo) { ports.put(portNumber,portInfo); }

    /**
     * An unknown id gets a new empty TableInfo that is stored in the map, so a lookup alone adds
     * to the table count that isOvSwitch checks.
     */
    public TableInfo getTableInfo(Integer number) { return tables.computeIfAbsent(number, k -> new TableInfo()); }
    public boolean hasTable(Integer number) {
        TableInfo tableInfo = tables.get(number);
        // A table created only by a getTableInfo lookup has size 0, so it does not count as
        // present here.
        return tableInfo != null && tableInfo.getSize() > 0;
    }

    public boolean isOvSwitch() { return tables.size() > 200; }       // more than 200 known tables is taken as an Open vSwitch
    public HashMap<Integer, TableInfo> getTables() { return tables;  }

    public void resetAllBlockedDnsPacketCounters() {
        for (Map.Entry<BigPortNumber, PortInfo> pi : getPortsData().entrySet()) {
            pi.getValue().resetBlockedDnsPacketCount();
        }
    }

    public void resetAllBlockedDhcpPacketCounters() {
        for (Map.Entry<BigPortNumber, PortInfo> pi : getPortsData().entrySet()) {
            pi.getValue().resetBlockedDhcpPacketCount();
        }
    }

    /**
     * Only the counters are reset; each port's storm blocker end dates are left as they are.
     */
    public void resetAllStormBlockerCounters() {
        for (Map.Entry<BigPortNumber, PortInfo> pi : getPortsData().entrySet()) {
            pi.getValue().resetStormArpBlockerCounter();
            pi.getValue().resetStormDnsBlockerCounter();
            pi.getValue().resetStormDhcpBlockerCounter();
        }
    }

    public void resetAllStormArpBlockerCounters() {
        for (Map.Entry<BigPortNumber, PortInfo> pi : getPortsData().entrySet()) {
            pi.getValue().resetStormArpBlockerCounter();
        }
    }

    public void resetAllStormDnsBlockerCounters() {
        for (Map.Entry<BigPortNumber, PortInfo> pi : getPortsData().entrySet()) {
            pi.getValue().resetStormDnsBlockerCounter();
        }
    }

    public void resetAllStormDhcpBlockerCounters() {
        for (Map.Entry<BigPortNumber, PortInfo> pi : getPortsData().entrySet()) {
            pi.getValue().resetStormDhcpBlockerCounter();
        }
    }


    @Override
    public String toString() {
        return "SwitchInfo{" +
                "dataPathId=" + dataPathId +
                ", ports=" + ports +
                ", tables=" + tables +
                '}';
    }
}
