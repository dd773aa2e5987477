/*
 * Each timer run prunes hosts from the topology and then probes the remaining hosts with ARP. A
 * host with an IP is removed when its last request is later than its last response. A host without
 * an IP is removed when it is found without one on two runs in a row. The set lastTimeWithoutIp
 * carries that state between runs. Hosts not probed within the last 5000 ms then get an ARP
 * request, and its time is stored as the host's last request, which the next run compares with the
 * host's last response.
 */
package com.beltalio.spear.topology.timertask;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.tuple.Pair;
import com.hp.util.tuple.Triplet;
import com.beltalio.spear.packettransmitter.api.PacketTransmitterService;
import com.beltalio.spear.topology.api.TopologyService;
import com.beltalio.spear.topology.model.Host;
import com.beltalio.spear.topology.model.Switch;
import com.beltalio.spear.utils.SetUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HostsCheckTimerTask extends TimerTask {
    @Autowired
    private ControllerService controllerService;

    @Autowired
    private PacketTransmitterService packetTransmitterService;

    @Autowired
    private TopologyService topologyService;

    private Set<Triplet<DataPathId, BigPortNumber, Host>> lastTimeWithoutIp = new HashSet<>();

    private boolean isRunning;

    @Override
    public void run() {
        // Skips this run while the isRunning flag from an earlier run is still set.
        if (isRunning)
            return;

        isRunning = true;
        try {
            List<Host> hostsToRemove = new ArrayList<>();
            Set<Triplet<DataPathId, BigPortNumber, Host>> withoutIp = new HashSet<>();
            for (Switch s : topologyService.getSwitches()) {
                for (Pair<BigPortNumber, Host> h : s.getDirectlyConnectedHosts()) {
                    Host host = h.getSecond();
                    if (host.getIpAddress() != null) {
                        // This means a probe was sent after the last reply, so the host is counted
                        // as gone.
                        if (host.getLastRequest() != null && host.getLastRequest().getTime() > host.getLastResponse().getTime()) {
                            hostsToRemove.add(host);
                        }
                    } else {
                        withoutIp.add(Triplet.valueOf(s.getDataPathId(), h.getFirst(), host));
                    }
                }
            }

            // Example: host A has no IP in run 1 and is stored. In run 2 it still has no IP, so it
            // falls in this intersection and is removed.
            for (Triplet<DataPathId, BigPortNumber, Host> host : SetUtils.intersection(withoutIp, lastTimeWithoutIp)) {
                topologyService.removeHost(host.getThird());
            }

            // Hosts removed just now are left out, so A is not carried into run 3. Hosts seen
            // without an IP for the first time are kept for the next check.
            lastTimeWithoutIp = SetUtils.difference(withoutIp, SetUtils.intersection(withoutIp, lastTimeWithoutIp));

            for (Host host : hostsToRemove) {
                topologyService.removeHost(host);
            }

            // The switches are read again, so hosts removed above are not probed.
            for (Switch s : topologyService.getSwitches()) {
                // The loop works on a copy, so changes to the switch's host list during the loop
                // do not affect it.
                Set<Pair<BigPortNumber, Host>> directlyConnectedHosts = new HashSet<>(s.getDirectlyConnectedHosts());
                for (Pair<BigPortNumber, Host> host : directlyConnectedHosts) {
                    if (host.getSecond().getLastRequest() == null || new Date().getTime() - host.getSecond().getLastRequest().getTime() > 5000) {
                        // The probe uses an undetermined sender IP and the switch's MAC taken from
                        // its datapath ID.
                        packetTransmitterService.sendArp(s.getDataPathId(), host.getFirst(),
                                host.getSecond().getVlan(),
                                IpAddress.UNDETERMINED_IPv4, s.getDataPathId().getMacAddress(),
                                host.getSecond().getIpAddress());
                        host.getSecond().setLastRequest(new Date());
                        // This spaces out the probes by 30 ms each.
                        Thread.sleep(30);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, including an interrupted sleep, ends the rest of the run. The flag
            // below is still reset.
            ex.printStackTrace();
        }
        isRunning = false;
    }
}
