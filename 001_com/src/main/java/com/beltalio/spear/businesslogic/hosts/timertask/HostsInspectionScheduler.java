/*
 * Every run, with the hosts database write-locked, marks hosts as disconnected, then sends an ARP
 * request to each connected host that has an IP and records when it was sent. A host with an IP is
 * marked disconnected when it was probed within the pending timeout but has not answered within
 * that timeout; a host without an IP is marked disconnected when it also lacked one on the
 * previous run. The lastRequest written after each probe is what the next run's disconnection test
 * reads, and hostsLastTimeWithoutIp carries the no-IP hosts from one run to the next.
 */
package com.beltalio.spear.businesslogic.hosts.timertask;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.hosts.impl.HostsDatabase;
import com.beltalio.spear.businesslogic.hosts.impl.HostsManager;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.businesslogic.packettransmitter.api.PacketTransmitterService;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.utils.SetUtils;
import com.beltalio.spear.utils.datetime.DateUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class HostsInspectionScheduler {
    private static final Logger log = LoggerFactory.getLogger(HostsInspectionScheduler.class);

    private final PacketTransmitterService packetTransmitterService;
    private final HostsDatabase hostsDatabase;
    private final HostsManager hostsManager;

    /**
     * Hosts that had no IP on the previous run; replaced on each run while the write lock is held,
     * and never touched concurrently because fixedDelay starts a run only after the previous one
     * ends.
     */
    private Set<Host> hostsLastTimeWithoutIp = new HashSet<>();

    @Autowired
    public HostsInspectionScheduler(PacketTransmitterService packetTransmitterService,
                                    HostsDatabase hostsDatabase,
                                    HostsManager hostsManager) {
        this.packetTransmitterService = packetTransmitterService;
        this.hostsDatabase = hostsDatabase;
        this.hostsManager = hostsManager;
    }

    /**
     * The first run comes 10 s after startup; each later run starts 10.5 s after the previous run
     * has finished, including its 30 ms pauses per probed host.
     */
    @Scheduled(fixedDelay = 10500, initialDelay = 10000)
    public void run() {

        try {

            Set<Host> disconnectedHosts = new HashSet<>();
            Set<Host> hostsWithoutIp = new HashSet<>();

            // The lock covers both the scan and the updateHosts call, so the connected flags are
            // changed against the same snapshot of hosts that was judged.
            hostsDatabase.writeLock();
            try {

                hostsDatabase.getHosts().forEach((host) -> {
                    // With a pending timeout of 30 s, a host probed 10 s ago whose last response
                    // was 45 s ago is marked disconnected; if the last probe was 40 s ago, it is
                    // not, because the first age test fails.
                    if (host.getIpAddress() != null) {

                        // Host is considered disconnected if an ARP request was sent to it within the pending
                        // timeout, and its last response is older than that timeout
                        if (host.getLastRequest() != null &&
                                DateUtil.elapsedSeconds(host.getLastRequest(), new Date()) < SpearConfig.getHostPendingTimeout() &&
                                DateUtil.elapsedSeconds(host.getLastResponse(), new Date()) > SpearConfig.getHostPendingTimeout()) {
                            disconnectedHosts.add(host);
                        }

                    } else {

                        hostsWithoutIp.add(host);

                    }
                });

                // The intersection of hosts with missing IP in the past and now are disconnected.
                disconnectedHosts.addAll(SetUtils.intersection(hostsWithoutIp, hostsLastTimeWithoutIp));
                // Hosts marked disconnected on this run are dropped from the carried set, so a
                // host that keeps lacking an IP is marked again only every second run: recorded on
                // run 1, marked on run 2, recorded on run 3, marked on run 4.
                hostsLastTimeWithoutIp = SetUtils.difference(hostsWithoutIp, disconnectedHosts);

                // Use the host MAC address, since the IP address can be null.
                List<MacAddress> macAddressOfDisconnectedHosts = disconnectedHosts.parallelStream()
                        .map(Host::getMacAddress)
                        .collect(Collectors.toList());
                // All disconnected hosts go to updateHosts as a single batch with connected set to
                // false; the batch is sent even when no host qualified.
                HostsChanges hostsChanges = new HostsChanges(macAddressOfDisconnectedHosts);
                hostsChanges.setConnected(false);
                hostsManager.updateHosts(hostsChanges);

            } finally {

                hostsDatabase.writeUnlock();

            }

            // Scan all hosts with IP for disconnections
            Predicate<Host> connectedHostsWithIpPredicate = host -> host.isConnected() && host.getIpAddress() != null;

            // This loop runs after the write lock is released, so the ARP sends and sleeps do not
            // hold the lock.
            hostsDatabase.getCopiedHosts().stream()
                    .filter(connectedHostsWithIpPredicate)
                    .forEach(host -> {

                        ConnectionPoint hostConnectionPoint = host.getConnectionPoint().get();

                        DataPathId switchDpid = hostConnectionPoint.getDpid();
                        BigPortNumber switchPort = hostConnectionPoint.getPort();

                        // Request ARP from host IP address.
                        packetTransmitterService.sendArp(switchDpid,
                                switchPort,
                                host.getVlan(),
                                IpAddress.UNDETERMINED_IPv4,
                                switchDpid.getMacAddress(),
                                host.getIpAddress());

                        // We've just sent an ARP request for this host. Therefore update the last request value.
                        HostsChanges hostChanges = new HostsChanges(host.getMacAddress());
                        // Without this timestamp, the first condition of the disconnection test
                        // would never hold on the next run.
                        hostChanges.setLastRequest(new Date());
                        hostsManager.updateHosts(hostChanges);

                        // Sleep to let the packet transmitter not burst
                        try {
                            // The pause is added per host, so 100 probed hosts lengthen a run by
                            // at least 3 s.
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            // Rethrowing aborts the remaining probes; the outer catch prints the
                            // stack trace and the run ends without the exception reaching the
                            // scheduler.
                            throw new IllegalStateException(e);
                        }

                    });

        } catch (Exception ex) {

            ex.printStackTrace();

        }

    }
}
