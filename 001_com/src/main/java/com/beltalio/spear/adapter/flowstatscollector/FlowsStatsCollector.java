/*
 * Collects flow-statistics replies from switches and offers a blocking call that requests fresh
 * statistics and waits for them. The order-1 event listener stores each switch's latest FLOW
 * multipart reply with its arrival time in a shared map. The listener then wakes any thread
 * waiting on that map. getFlowStats asks every switch for statistics and waits on the same map
 * until every ready switch has answered or two seconds have passed. It returns only the replies
 * that arrived at or after its start.
 */
package com.beltalio.spear.adapter.flowstatscollector;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.mp.MultipartType;
import com.hp.of.lib.msg.OfmMultipartReply;
import com.hp.of.lib.msg.OpenflowMessage;
import com.beltalio.spear.adapter.readydatapthidsregister.ReadyDataPathIdsRegister;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.event.OpenFlowMessageReceivedEvent;
import com.beltalio.spear.utils.log.LogHelper;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
public class FlowsStatsCollector {

    private final FlowsStatsCollectorMessagesSender flowsStatsCollectorMessagesSender;
    private final ReadyDataPathIdsRegister readyDataPathIdsRegister;
    /**
     * Holds one entry per switch. A newer reply overwrites the older one, and entries are never
     * removed. The map also serves as the monitor for wait and notifyAll.
     */
    private final Map<DataPathId, FlowsStatsResponse> statsResponses = new ConcurrentHashMap<>();
    private final int FLOW_SYNCHRONIZER_INTERVAL;

    @Autowired
    public FlowsStatsCollector(FlowsStatsCollectorMessagesSender flowsStatsCollectorMessagesSender,
                               ReadyDataPathIdsRegister readyDataPathIdsRegister,
                               @Value("${flowsynchronizer.interval}") int flowSynchronizerInterval) {
        this.flowsStatsCollectorMessagesSender = flowsStatsCollectorMessagesSender;
        this.readyDataPathIdsRegister = readyDataPathIdsRegister;
        this.FLOW_SYNCHRONIZER_INTERVAL = flowSynchronizerInterval;
    }

    /**
     * another way to get flow stats
     * used in synch problem solution
     *
     * @return the flow stats received after the request was sent;
     * waits up to 2 sec. for all ready switches to answer
     */
    @Deprecated
    public Map<DataPathId, List<MBodyFlowStats>> getFlowStats() {
        //todo FlowsStatsResponse class consists time and datapathid - maintain it
        LocalDateTime startDate = LocalDateTime.now();
        // The set of ready switches is taken before the request goes out. Switches that become
        // ready later are not waited for.
        Set<DataPathId> readyDataPathIds = readyDataPathIdsRegister.getReadyDataPathIds();

        // Replies left in the map by earlier calls are filtered out by their timestamp. A reply
        // stamped exactly at startDate still counts.
        Predicate<Map.Entry<DataPathId, FlowsStatsResponse>> entryAfterStartDate =
                e -> e.getValue().getTime().isAfter(startDate) || e.getValue().getTime().isEqual(startDate);
        int wait = 500;
        // Replies may arrive before the lock below is taken. That is harmless because they stay in
        // the map with a timestamp after startDate.
        flowsStatsCollectorMessagesSender.sendFlowStatsRequestToAllSwitches();
        boolean allFinished = false;
        synchronized (statsResponses) {
            // The loop keeps waiting while startDate is not yet more than two seconds old. For
            // example, with a start at 10:00:00.000, a check at 10:00:02.100 compares against
            // 10:00:00.100, and startDate is before it, so the loop stops.
            while (!allFinished &&
                    !startDate.isBefore(LocalDateTime.now().minus(2L, ChronoUnit.SECONDS))) {
                try {
                    // Each wait ends on a notifyAll from the listener or after 500 ms, whichever
                    // comes first. The body runs at least once, so even an empty ready set costs
                    // one wait.
                    statsResponses.wait(wait);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before leaving. allFinished then stays false,
                    // so the timeout warning is logged.
                    Thread.currentThread().interrupt();
                    break;
                }
                // The loop is finished when the switches with fresh replies include every ready
                // switch. An empty ready set counts as finished.
                allFinished = statsResponses.entrySet()
                                .stream().filter(entryAfterStartDate)
                                .map(Map.Entry::getKey)
                                .collect(Collectors.toSet())
                                .containsAll(readyDataPathIds);
            }
            if (!allFinished)
                LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, LogHelper.LogCode.FST01, "getFlowStats timeout 2 sec.");
        }
        // Switches that did not answer in time are absent from the result rather than mapped to an
        // empty list.
        return statsResponses.entrySet()
                .stream().filter(entryAfterStartDate)
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getFlowsStats()));
    }

    @EventListener
    @Order(1)
    public void event(OpenFlowMessageReceivedEvent openFlowMessageReceivedEvent) {
        OpenflowMessage ofm = openFlowMessageReceivedEvent.getMessage();
        DataPathId dataPathId = openFlowMessageReceivedEvent.getDataPathId();
        switch (ofm.getType()){
            case MULTIPART_REPLY:
                //todo is there problem with generics?
                OfmMultipartReply ofmMultiPartReply = (OfmMultipartReply)ofm;
                // Multipart replies of other kinds are ignored.
                if(ofmMultiPartReply.getMultipartType().equals(MultipartType.FLOW)){
                    MBodyFlowStats.Array mBodyFlowStatsArray =
                            (MBodyFlowStats.Array) ofmMultiPartReply.getBody();
                    // Each reply is timestamped on arrival, and getFlowStats compares that
                    // timestamp with its start.
                    FlowsStatsResponse response =
                            new FlowsStatsResponse(dataPathId, LocalDateTime.now(), mBodyFlowStatsArray.getList());
                    // The lock must be held for notifyAll to be legal. Holding it also keeps the
                    // put and the wake-up together with respect to a waiting reader.
                    synchronized (statsResponses) {
                        statsResponses.put(dataPathId, response);
                        statsResponses.notifyAll();
                    }
                }
                break;
            default:
                break;
        }
    }
}
