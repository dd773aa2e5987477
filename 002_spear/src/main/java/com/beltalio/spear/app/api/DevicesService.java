/*
 * Declares queries over known switches by datapath id and their port numbers, plus existence
 * checks for a switch or a port.
 */
package com.beltalio.spear.app.api;

import com.hp.of.lib.dt.DataPathId;

import java.util.HashMap;
import java.util.Set;

public interface DevicesService
{
    public Set<DataPathId> getDatapathIds();
    
    public HashMap<DataPathId, Set<Long>> getPorts();
    
    public Boolean switchExist( DataPathId dpid );
    
    public Boolean portExist( DataPathId dpid, Long portNumber );
}
