/*
 * Decides whether a packet seen on a given switch port came from a DHCP server that the settings
 * allow.
 */
package com.beltalio.spear.businesslogic.dhcpmanager.api;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.pkt.Packet;

public interface DhcpManagerService {

    Boolean isPacketFromPermittedDhcpServer(DataPathId dataPathId, BigPortNumber bigPortNumber, Packet packet);

}
