/*
 * Turns incoming ICMP echo replies into answered samples, and derives from a router's samples a
 * single quality score plus average latency and quality for each destination. Only samples that
 * are neither expired nor pending count. All sample reads and writes happen inside the
 * repository's monitor, which is shared with the scheduler. On shutdown it removes the test flow
 * for every recorded source from every switch.
 */
package com.beltalio.spear.businesslogic.connectiontester.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Icmp;
import com.hp.util.pkt.IcmpTypeCode;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.connectiontester.api.ConnectionTesterService;
import com.beltalio.spear.businesslogic.connectiontester.model.ConnectionTestSample;
import com.beltalio.spear.businesslogic.connectiontester.model.RouterConnectionTestInfo;
import com.beltalio.spear.businesslogic.flow.api.FlowService;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.topology.model.Router;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConnectionTesterServiceImpl implements ConnectionTesterService{

    private final ConnectionTesterRepository connectionTesterRepository;
    private final RoutersRepository routersRepository;
    private final FlowService flowService;
    private final HPAdapterService hpAdapterService;
    private final TopologyService topologyService;

    @Autowired
    public ConnectionTesterServiceImpl(RoutersRepository routersRepository, FlowService flowService, HPAdapterService hpAdapterService, ConnectionTesterRepository connectionTesterRepository, TopologyService topologyService) {
        this.routersRepository = routersRepository;
        this.flowService = flowService;
        this.hpAdapterService = hpAdapterService;
        this.connectionTesterRepository = connectionTesterRepository;
        this.topologyService = topologyService;
    }

    /**
     * Runs when the Spring context closes, and removes the flows for every recorded source on
     * every switch the adapter still reports.
     */
    @PreDestroy
    public void preDestroy() {
        for (DataPathId dpid : hpAdapterService.getAllDataPathIds()) {

            for (IpAddress source : connectionTesterRepository.getConnectionTesterPingSources()) {
                flowService.removeConnectionTestFlow(dpid,source);
            }
        }
    }

    @Override
    public void registerReply(Packet packet) {

        // Packets without an ICMP layer are ignored entirely.
        if (packet.has(ProtocolId.ICMP)){

            Icmp icmp = packet.get(ProtocolId.ICMP);
            Ip ip = packet.get(ProtocolId.IP);

            // Only echo replies count; echo requests and ICMP error messages are dropped.
            boolean isIcmpReply = icmp.typeCode().equals(IcmpTypeCode.ECHO_REPLY);

            // The reply must be addressed to a router's test source IP, so replies meant for other
            // hosts on the network are not matched.
            boolean destinationAddressIsConnectionTestSource = routersRepository.isRouterConnectionTestSource(ip.dstAddr());

            if (isIcmpReply && destinationAddressIsConnectionTestSource) {
                int icmpIdentifier = icmp.ident();
                int icmpSequence = icmp.seqNum();

                // Locked so that marking a sample cannot interleave with the scheduler's purge and
                // send.
                synchronized (connectionTesterRepository) {
                    ConnectionTestSample sample = connectionTesterRepository.getConnectionTestSample(icmpIdentifier, icmpSequence);
                    // The result is null for an unknown identifier or sequence. A sample that is
                    // no longer pending, including one already answered, is left unchanged.
                    if (sample != null && sample.isPending()) {
                        sample.setResponseReceived(true);
                    }
                }
            }
        }
    }

    @Override
    public int getRouterWANConnectionQuality(MacAddress routerMacAddress) {
        Router router = routersRepository.getRouterByMacAddress(routerMacAddress);
        if (router == null) {
            return 0;
        }
        if (!topologyService.isRouterActive(router)) {
            return 0;
        }
        if(!router.isConnectionTestActive()){
            return 100;
        }

        synchronized (connectionTesterRepository) {
            //calc quality
            RouterConnectionTestInfo routerConnectionTestInfo = connectionTesterRepository.getRouterConnectionTestInfo(routerMacAddress);
            List<ConnectionTestSample> allSamples = routerConnectionTestInfo.getSamples();

            // Pending samples are left out, so pings still awaiting a reply do not lower the
            // score.
            Predicate<ConnectionTestSample> sampleReadyToCalc = sample -> !sample.isExpired() && !sample.isPending();
            Map<IpAddress, List<Long>> samplesReadyToCalc = allSamples.stream().filter(sampleReadyToCalc)
                    .collect(Collectors.groupingBy(ConnectionTestSample::getDestinationAddress,
                            Collectors.mapping(ConnectionTestSample::getQualityAsLong, Collectors.toList())));

            // With no usable samples at all, the score is 0.
            if (!samplesReadyToCalc.isEmpty()) {
                Map<IpAddress, Float> qualitiesPerDestination = samplesReadyToCalc.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                            OptionalDouble average = entry.getValue().stream().mapToDouble(a -> a).average();
                            // groupingBy creates a key only for at least one sample, so each
                            // average exists and the fallback is not reached.
                            return (float) average.orElse(0);
                        }));

                OptionalDouble optionalMax = qualitiesPerDestination.entrySet().stream()
                        .mapToDouble(Map.Entry::getValue).max();

                // getAsDouble cannot throw here because the map has at least one entry.
                return (int) Math.floor(optionalMax.getAsDouble());
            } else {
                return 0;
            }
        }
    }

    @Override
    public Map<IpAddress,Map<String,Long>> getRouterWANConnectionLatencies(MacAddress routerMacAddress) {
        Map<IpAddress,Map<String,Long>> result = new HashMap<>();
        Router router = routersRepository.getRouterByMacAddress(routerMacAddress);
        if (router == null) {
            return result;
        }
        if (!topologyService.isRouterActive(router)) {
            return result;
        }
        if(!router.isConnectionTestActive()){
            return result;
        }

        synchronized (connectionTesterRepository) {
            //calc latencies
            RouterConnectionTestInfo routerConnectionTestInfo = connectionTesterRepository.getRouterConnectionTestInfo(routerMacAddress);
            List<ConnectionTestSample> allSamples = routerConnectionTestInfo.getSamples();

            Predicate<ConnectionTestSample> sampleReadyToCalcQuality = sample -> !sample.isExpired() && !sample.isPending();
            // Latency uses only answered samples, while quality also counts unanswered samples
            // that are no longer pending, so losses lower quality but never affect latency.
            Predicate<ConnectionTestSample> sampleReadyToCalcLatency = sample -> !sample.isExpired() && sample.isResponseReceived();
            Map<IpAddress, List<Long>> samplesReadyToCalcLatency = allSamples.stream().filter(sampleReadyToCalcLatency)
                    .collect(Collectors.groupingBy(ConnectionTestSample::getDestinationAddress,
                            Collectors.mapping(ConnectionTestSample::getLatency, Collectors.toList())));

            Map<IpAddress, List<Long>> samplesReadyToCalcQuality = allSamples.stream().filter(sampleReadyToCalcQuality)
                    .collect(Collectors.groupingBy(ConnectionTestSample::getDestinationAddress,
                            Collectors.mapping(ConnectionTestSample::getQualityAsLong, Collectors.toList())));


            // If either group is empty, the method returns an empty map; for example, when every
            // recent ping to every target went unanswered.
            if (!samplesReadyToCalcLatency.isEmpty() && !samplesReadyToCalcQuality.isEmpty()) {
                Map<IpAddress, Float> latencyPerDestination = samplesReadyToCalcLatency.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                            OptionalDouble average = entry.getValue().stream().mapToDouble(a -> a).average();
                            return (float) average.orElse(-1); // no latency
                        }));

                Map<IpAddress, Float> qualityPerDestination = samplesReadyToCalcQuality.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                            OptionalDouble average = entry.getValue().stream().mapToDouble(a -> a).average();
                            return (float) average.orElse(0); // no quality
                        }));

                // Result keys come only from destinations with at least one answered sample, so a
                // target whose pings all failed does not appear.
                for (Map.Entry<IpAddress, Float> entry : latencyPerDestination.entrySet()) {
                    Map<String,Long> ipDetails = new HashMap<>();
                    Float quality = qualityPerDestination.get(entry.getKey());
                    // longValue truncates the average, so latencies of 12 and 15, averaging 13.5,
                    // are reported as 13.
                    ipDetails.put("latency",entry.getValue().longValue());
                    // Quality is truncated the same way; for example, an average of 66.7 becomes
                    // 66.
                    ipDetails.put("quality",quality.longValue());
                    result.put(entry.getKey(), ipDetails);
                }

            }
            return result;
        }
    }

}
