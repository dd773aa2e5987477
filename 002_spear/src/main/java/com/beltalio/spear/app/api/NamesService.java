/*
 * Declares lookups and edits of display names for switches by datapath id and for ports by
 * datapath id and port number, plus a port label query.
 */
package com.beltalio.spear.app.api;

import com.hp.of.lib.dt.DataPathId;

import java.util.HashMap;

public interface NamesService
{
    public String getSwitchName( DataPathId dpid );

    public String getPortName( DataPathId dpid, long portNumber );
    
    public String getPortLabel( DataPathId dpid, long portNumber );

    public HashMap<DataPathId, HashMap<Long, String>> getPortNames();

    public HashMap<DataPathId, String> getSwitchNames();

    /**
     * Setters and removal take the datapath id as text, while the getters take a DataPathId.
     */
    public void setSwitchName( String dpidString, String name );

    public void setPortName( String dpidString, Long portNumber, String name );

    public void removePortName( String dpidString, Long portNumber );
}
