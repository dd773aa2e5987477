/*
 * Checks whether a host seen at a new connection point really moved or whether its MAC shows up in
 * two places. verifyHostConnectionPoint records one pending verification per MAC with the new
 * point and sends an ARP request out the stored host's known port for its stored IP.
 * registerResponse marks the verification answered and logs a MAC collision, which keeps the new
 * point from being applied. checkVerifications runs every second: an unanswered verification older
 * than 2 seconds applies the new point through HostsManager, and any verification is dropped after
 * 30 seconds. The verifications map is shared across threads, and each access synchronizes on the
 * map itself.
 */
package com.beltalio.spear.businesslogic.hosts.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.hosts.model.HostConnectionPointVerification;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.businesslogic.packettransmitter.api.PacketTransmitterService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.utils.datetime.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class HostConnectionPointVerificator
{
    private final static Logger log = LoggerFactory.getLogger(HostConnectionPointVerificator.class);

    private final PacketTransmitterService packetTransmitterService;
    private final HostsDatabase hostsDatabase;
    private final HostsManager hostsManager;
    /**
     * At most one pending verification per MAC; all three methods lock this map before reading or
     * changing it.
     */
    private final Map<MacAddress, HostConnectionPointVerification> verifications = new HashMap<>();
    private final HostsLogger hostsLogger;

    @Autowired
    public HostConnectionPointVerificator
    (
        PacketTransmitterService packetTransmitterService,
        HostsDatabase hostsDatabase,
        HostsManager hostsManager,
        HostsLogger hostsLogger
    )
    {
        this.packetTransmitterService = packetTransmitterService;
        this.hostsDatabase = hostsDatabase;
        this.hostsManager = hostsManager;
        this.hostsLogger = hostsLogger;
    }

    /**
     * Has no effect unless a verification for the host's MAC is pending. Only the first response
     * logs a collision; later ones fail the receivedResponse check. An answered entry is never
     * applied and simply expires after 30 seconds.
     */
    public void registerResponse(Host host)
    {
        synchronized (verifications)
        {
            MacAddress hostMacAddress = host.getMacAddress();

            if (verifications.containsKey(hostMacAddress))
            {
                HostConnectionPointVerification hostConnectionPointVerification = verifications.get(hostMacAddress);

                if (!hostConnectionPointVerification.receivedResponse())
                {
                    hostConnectionPointVerification.setReceivedResponse(true);

                    // log mac address collision
                    hostsLogger.logMacAddressCollision(host, hostConnectionPointVerification.getNewConnectionPoint());
                }
            }
        }
    }

    public void verifyHostConnectionPoint(Host host)
    {
        MacAddress hostMacAddress = host.getMacAddress();
        // Requires the host to carry a connection point; Optional.get throws
        // NoSuchElementException otherwise.
        ConnectionPoint hostConnectionPoint = host.getConnectionPoint().get();

        synchronized (verifications)
        {
            // While an entry is pending, later calls for the same MAC do nothing, so repeated
            // sightings send one probe. The entry is stored even when the database has no such
            // host; then no probe is sent, no response can arrive, and after 2 seconds the new
            // point is applied.
            if (!verifications.containsKey(hostMacAddress))
            {
                verifications.put(hostMacAddress, new HostConnectionPointVerification(hostMacAddress, hostConnectionPoint));

                Optional<Host> hostFromDbOptional = hostsDatabase.getHostByMacAddress(hostMacAddress);

                hostFromDbOptional.ifPresent(hostFromDb ->
                {
                    // probe the known connection point with an ARP request to the stored host

                    ConnectionPoint hostFromDbConnectionPoint = hostFromDb.getConnectionPoint().get();

                    // The stored host must also have a connection point, since get() is called on
                    // it.
                    DataPathId switchDpid = hostFromDbConnectionPoint.getDpid();
                    BigPortNumber switchPort = hostFromDbConnectionPoint.getPort();

                    int vlan = hostFromDb.getVlan();

                    IpAddress ipAddress = hostFromDb.getIpAddress(); // send with that host ip address

                    // Passes the undetermined IPv4 address, the MAC taken from the switch DPID and
                    // the stored host IP. The send happens while this thread holds the map lock.
                    packetTransmitterService.sendArp(switchDpid, switchPort, vlan, IpAddress.UNDETERMINED_IPv4, switchDpid.getMacAddress(), ipAddress);
                });
            }
        }
    }

    // delete old verifications & store real verification results into database
    @Scheduled(fixedDelay = 1000)
    public void checkVerifications()
    {
        // Both ages use the absolute seconds between start and now. For example, an unanswered
        // entry started 3 seconds ago survives the 30-second pass and is then taken as timed out.
        // An answered one of the same age stays until 30 seconds.
        Predicate<Map.Entry<MacAddress, HostConnectionPointVerification>> verificationOlderThan30Seconds = entry -> DateUtil.secondsBetweenAbs(entry.getValue().getStartedAt(), new Date()) >= 30;
        Predicate<Map.Entry<MacAddress, HostConnectionPointVerification>> verificationOlderThan2SecondsWithoutResponse = entry -> DateUtil.secondsBetweenAbs(entry.getValue().getStartedAt(), new Date()) >= 2 && !entry.getValue().receivedResponse();

        Set<HostConnectionPointVerification> verificationsWithTimedoutResponse;

        // get verifications
        synchronized (verifications)
        {
            // remove verifications after 30 seconds

            Set<MacAddress> verificationsToRemove = verifications.entrySet().stream().filter(verificationOlderThan30Seconds).map(entry -> entry.getValue().getHostMacAddress()).collect(Collectors.toSet());
            // Keys are collected first and removed afterwards, as removing from the HashMap while
            // streaming over its entrySet would break the iteration.
            verificationsToRemove.forEach(verifications::remove);

            // get all verifications that are older than 2 seconds without response
            verificationsWithTimedoutResponse = verifications.entrySet().stream().filter(verificationOlderThan2SecondsWithoutResponse).map(Map.Entry::getValue).collect(Collectors.toSet());
            // Timed-out entries leave the map inside the lock. A response arriving later finds no
            // entry and logs nothing, and the next sighting of the MAC can start a fresh
            // verification.
            verificationsWithTimedoutResponse.forEach(verification -> verifications.remove(verification.getHostMacAddress()));
        }

        // no response within 2 seconds: apply the new connection point
        verificationsWithTimedoutResponse.forEach(verification ->
        {
            // updateHosts runs after the map lock is released, so HostsManager work does not block
            // registerResponse or verifyHostConnectionPoint.
            HostsChanges hostsChanges = new HostsChanges(verification.getHostMacAddress());
            hostsChanges.setConnectionPoint(verification.getNewConnectionPoint());
            hostsManager.updateHosts(hostsChanges);
        });
    }

}
