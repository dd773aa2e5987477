/*
 * Checks an incoming packet against the DHCP servers stored in settings. A server matches only
 * when its IP equals the packet's IP source, its port equals the ingress port and its switch's
 * datapath ID equals the given one.
 */
package com.beltalio.spear.businesslogic.dhcpmanager.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.beltalio.spear.businesslogic.dhcpmanager.api.DhcpManagerService;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.domain.entity.DhcpServerEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DhcpManagerServiceImpl implements DhcpManagerService {

    private final SettingsService settingsService;

    @Autowired
    public DhcpManagerServiceImpl(SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    @Override
    public Boolean isPacketFromPermittedDhcpServer(DataPathId dpid, BigPortNumber port, Packet packet) {
        for (DhcpServerEntity server : settingsService.getDhcpServers()) {
            IpAddress ip = IpAddress.valueOf(server.getIp());
            BigPortNumber devicePort = BigPortNumber.valueOf(server.getPort());
            DataPathId serverSwitchDpid = server.getSwitchEntity().getDpid();

            Ip packetIp = packet.get(ProtocolId.IP);
            if (ip.equals(packetIp.srcAddr())) {
                if (devicePort.equals(port)) {
                    if (serverSwitchDpid.equals(dpid)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
