/*
 * Holds per-switch state as two maps: port number to PortInfo, and table number to TableInfo.
 * getPortInfo and getTableInfo create and store an empty entry on first lookup, so callers never
 * receive null. hasTable only reads, and reports true just for a stored table with a positive
 * size. The getters hand out the live maps, so changes made through them alter this object.
 */
package com.beltalio.spear.deviceinfoprovider.model;

import com.hp.util.ip.BigPortNumber;

import java.util.HashMap;

public class SwitchInfo {
    private HashMap<BigPortNumber, PortInfo> ports = new HashMap<>();
    private HashMap<Integer, TableInfo> tables = new HashMap<>();

    public PortInfo getPortInfo(BigPortNumber portNumber){
        PortInfo pi = ports.get(portNumber);
        if(pi == null){
            pi = new PortInfo();
            ports.put(portNumber, pi);
        }
        return pi;
    }

    public HashMap<BigPortNumber, PortInfo> getPortsData(){
        return ports;
    }

    public TableInfo getTableInfo(Integer number){
        TableInfo tableInfo = tables.get(number);
        if(tableInfo == null){
            tableInfo = new TableInfo();
            tables.put(number, tableInfo);
        }
        return tableInfo;
    }

    public boolean hasTable(Integer number){
        TableInfo tableInfo = tables.get(number);
        return tableInfo != null && tableInfo.getSize() > 0;
    }

    public HashMap<Integer, TableInfo> getTables(){
        return tables;
    }

    @Override
    public String toString() {
        return "SwitchInfo{" +
                "ports=" + ports +
                ", tables=" + tables +
                '}';
    }
}
