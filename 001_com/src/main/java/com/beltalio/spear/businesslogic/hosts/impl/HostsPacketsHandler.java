package com.beltalio.spear.businesslogic.hosts.impl;

import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.Date;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Turns hosts seen in packets into HostsChanges for HostsManager. The lookup and the update happen
 * under one write lock.
 */
@Service
public class HostsPacketsHandler {

    private final HostsDatabase hostsDatabase;
    private final HostsManager hostsManager;
    private final HostConnectionPointVerificator hostConnectionPointVerificator;

    @Autowired
    public HostsPacketsHandler(final HostsDatabase hostsDatabase,
                               final HostsManager hostsManager,
                               final HostConnectionPointVerificator hostConnectionPointVerificator) {
        this.hostsDatabase = hostsDatabase;
        this.hostsManager = hostsManager;
        this.hostConnectionPointVerificator = hostConnectionPointVerificator;
    }

    /**
     * Processes host that sent packet. If host exists in database and is in connected state
     * method handles as connected host, otherwise handles as host existing in database, but
     * not connected or host not existing in database
     *
     * @param host            host that sent a packet
     */
    public void handleHostThatSentPacket(final Host host) {
        // The write lock covers both the connected-state check and the update. Without it, another
        // writer could change the host between them.
        hostsDatabase.writeLock();
        try {
            final Optional<Host> hostFromDbOptional = hostsDatabase.getHostByMacAddress(host.getMacAddress());
            // A host that is in the database but not connected is handled the same way as an
            // unknown host.
            if (hostFromDbOptional.isPresent() && hostFromDbOptional.get().isConnected()) {
                Host hostFromDb = hostFromDbOptional.get();
                handleConnectedHostThatSentPacket(host, hostFromDb);
            } else {
                handleNotConnectedHostThatSentPacket(host);
            }
        } finally {
            hostsDatabase.writeUnlock();
        }
    }

       /* Host does not exist in database or host was not connected. It means that host is connected and we have to
        * take care of that
        */
    private void handleNotConnectedHostThatSentPacket(final Host host) {
        final HostsChanges hostsChanges = new HostsChanges(host.getMacAddress());
        hostsChanges.setIpAddress(host.getIpAddress());
        // The packet host must carry a connection point. If it has none, get() throws here, and
        // the finally block still releases the lock.
        hostsChanges.setConnectionPoint(host.getConnectionPoint().get());
        hostsChanges.setVlan(host.getVlan());
        hostsChanges.setConnected(true);
        hostsChanges.setLastRequest(new Date());
        hostsChanges.setLastResponse(new Date());
        hostsManager.updateHosts(hostsChanges);
    }

      /* Host existing in database and connected. We have to handle information about it from packet like:
       * IP Address, connection point
       */
    private void handleConnectedHostThatSentPacket(final Host host, final Host hostFromDb) {
        try {
            final HostsChanges hostsChanges = new HostsChanges(host.getMacAddress());
            // When the stored host has no IP, nothing is set and updateHosts still receives empty
            // changes.
            if (hostFromDb.getIpAddress() != null) {
                if (!hostFromDb.getIpAddress().equals(host.getIpAddress())) {
                    // A different IP is accepted only when the stored host is ready for a static
                    // IP. It is then marked as not coming from DHCP.
                    if (hostFromDb.isReadyToSetStaticIp()) {
                        hostsChanges.setIpAddress(host.getIpAddress());
                        hostsChanges.setHasIpFromDhcp(false);
                        LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, "Set host static IP by ARP. Host: {} IP: {}",
                                host.getMacAddress(), host.getIpAddress());
                    }
                }
                // The DHCP flag is restored when the packet IP equals the recorded DHCP IP and the
                // DHCP timeout is set and still in the future.
                if (!hostFromDb.hasIpFromDhcp()
                        && hostFromDb.getDhcpIp().equals(host.getIpAddress())
                        && hostFromDb.getDhcpTimeout() != null
                        && hostFromDb.getDhcpTimeout().after(new Date())) {
                    hostsChanges.setHasIpFromDhcp(true);
                    LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, "Set setHasIpFromDhcp=true. Host: {} IP: {}",
                            host.getMacAddress(), host.getIpAddress());
                }
                if (!host.getConnectionPoint().equals(hostFromDb.getConnectionPoint())) {
                    // A move to a new connection point is applied directly only while an ARP is
                    // pending. Otherwise the verificator checks it and the point stays unchanged
                    // for now.
                    if (hostFromDb.isArpPending()) {
                        hostsChanges.setConnectionPoint(host.getConnectionPoint().get());
                    } else {
                        hostConnectionPointVerificator.verifyHostConnectionPoint(host);
                    }
                } else {
                    // A packet from the known connection point counts as a response.
                    hostsChanges.setLastResponse(new Date());
                    hostConnectionPointVerificator.registerResponse(host);
                }
            }
            hostsManager.updateHosts(hostsChanges);
        } catch (Exception e) {
            String message = "Exception in packet listener: {}";
            // If the level-7 call returns false, the error is logged at level 4 with only the
            // exception message.
            if (!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, message, e)) {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, message, e.getMessage());
            }
        }
    }


}
