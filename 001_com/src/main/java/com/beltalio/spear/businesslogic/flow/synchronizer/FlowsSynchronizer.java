/*
 * On a fixed-delay schedule this reads flow stats from each switch through the adapter and keeps
 * only entries whose cookie fits one of the base-cookie and mask pairs built in init. It rebuilds
 * those entries as Flow objects and diffs them against the flows stored for that switch. Extras
 * are removed and missing flows are added through FlowImplementer. Lock flows are spared when
 * current settings, or a switch with no table-miss flow yet, call for keeping them. A volatile
 * running flag, cleared by stop and by the before-upgrade and before-disable hooks, gates each
 * run, and shutdown removes every flow class's cookie range from all ready switches.
 */
package com.beltalio.spear.businesslogic.flow.synchronizer;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.match.MatchField;
import com.mysema.commons.lang.Pair;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.flow.api.FlowService;
import com.beltalio.spear.businesslogic.flow.classprovider.FlowClassProviderService;
import com.beltalio.spear.businesslogic.flow.converter.FlowInstructionConverter;
import com.beltalio.spear.businesslogic.flow.database.FlowsDatabase;
import com.beltalio.spear.businesslogic.flow.factory.FlowInstructionFactory;
import com.beltalio.spear.businesslogic.flow.implementer.FlowImplementer;
import com.beltalio.spear.businesslogic.flow.model.Flow;
import com.beltalio.spear.businesslogic.flow.model.FlowInstruction;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.annotation.BeforeDisable;
import com.beltalio.spear.domain.annotation.BeforeUpgrade;
import com.beltalio.spear.utils.SetUtils;
import com.beltalio.spear.utils.log.LogHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Periodically compares the flows in the flows database with the flows read from each switch,
 * then adds the missing flows and removes the extra ones.
 */
@Service
public class FlowsSynchronizer {

    private final FlowClassProviderService flowClassProviderService;
    private final HPAdapterService hpAdapterService;
    private final FlowImplementer flowImplementer;
    private final FlowInstructionConverter flowInstructionConverter;
    private final FlowsDatabase flowsDatabase;
    private final ApplicationEventPublisher publisher;
    private FlowService flowService;
    private final SettingsService settingsService;

    /**
     * Starts true, so synchronization runs from the first scheduled call; volatile makes a change
     * from stop or start visible to the scheduler thread.
     */
    private volatile boolean running = true;

    @Autowired
    public FlowsSynchronizer(FlowClassProviderService flowClassProviderService,
                             FlowsDatabase flowsDatabase,
                             HPAdapterService hpAdapterService,
                             FlowInstructionConverter flowInstructionConverter,
                             FlowImplementer flowImplementer,
                             ApplicationEventPublisher publisher, FlowService flowService,
                             SettingsService settingsService) {
        this.flowClassProviderService = flowClassProviderService;
        this.flowsDatabase = flowsDatabase;
        this.hpAdapterService = hpAdapterService;
        this.flowInstructionConverter = flowInstructionConverter;
        this.flowImplementer = flowImplementer;
        this.publisher = publisher;
        this.flowService = flowService;
        this.settingsService = settingsService;
    }

    /**
     * Each pair is a base cookie and a mask; a switch cookie qualifies when it agrees with the
     * base on every bit the mask keeps.
     */
    private final Set<Pair<Long, Long>> cookiesToSynchronize = new HashSet<>();

    @PostConstruct
    public void init() {
        // The mask -1099511627776 is -2^40, the same as ~0xffffffffffL, so only the top 24 bits of
        // the cookie are compared and the low 40 bits may vary.
        this.cookiesToSynchronize.add(Pair.of(SpearConfig.getUpgradeLockCookie(), -1099511627776L));
        this.cookiesToSynchronize.add(Pair.of(SpearConfig.getHardLockCookie(), -1099511627776L));
        // Temporary port blocks are not synchronized
        this.flowClassProviderService.getBeltalioFlowClasses().forEach(flowClass -> {
            // A flow class is skipped when its base cookie equals that of any of the three
            // temporary port-block classes; every other class gets the mask -281474976710656,
            // which is -2^48 or ~0xffffffffffffL, so its top 16 bits are compared.
            if (flowClass.baseCookie() != this.flowClassProviderService.getTemporarilyPortBlockForArpFlowClass().baseCookie() &&
                    flowClass.baseCookie() != this.flowClassProviderService.getTemporarilyPortBlockForDhcpFlowClass().baseCookie() &&
                    flowClass.baseCookie() != this.flowClassProviderService.getTemporarilyPortBlockForDnsFlowClass().baseCookie()) {
                cookiesToSynchronize.add(Pair.of(
                        flowClass.baseCookie(),
                        -281474976710656L));
            }
        });
    }

    @PreDestroy
    public void destroy() {
        // Removal goes by base cookie and 48-bit mask for every flow class on every ready switch,
        // including the temporary port-block classes that are never synchronized.
        this.flowClassProviderService.getBeltalioFlowClasses().forEach(flowClass ->
                this.hpAdapterService.getReadyDataPathIds().forEach(dataPathId ->
                        this.flowImplementer.removeFlow(dataPathId, flowClass.baseCookie(), -281474976710656L)));
    }

    @BeforeUpgrade
    @Order(1)
    public void beforeUpgrade() {
        // Only clears the flag; a run that has already passed its entry check still finishes.
        stop();
        LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, "FlowSynchronizer STOPPED");
    }

    @BeforeDisable
    @Order(1)
    public void beforeDisable() {
        stop();
        LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, "FlowSynchronizer STOPPED");
    }

    /**
     * Re-enables later scheduled runs after stop.
     */
    public void start() {
        this.running = true;
    }

    public void stop() {
        this.running = false;
    }

    /**
     * With a fixed delay, the next run starts a full interval after the previous one ends, and the
     * first run starts 500 ms after startup.
     */
    @Scheduled(fixedDelayString = "${flowsynchronizer.interval}", initialDelay = 500)
    public void synchronizeFlows() {
        // The flag is read only here, once per run.
        if (!running) {
            return;
        }

        try {

            this.hpAdapterService.getFlowStats().forEach((dataPathId, flowStats) -> {

                // An AtomicBoolean is used because the stream lambda below cannot assign a plain
                // local variable.
                AtomicBoolean tablemissExists = new AtomicBoolean(false);
                // Clearing the low 48 bits keeps only the class part of the cookie. For example, a
                // base cookie 0x0005_000000000000 and a switch cookie 0x0005_00000000ABCD both
                // mask to 0x0005_000000000000.
                long tableMissFlowClassBaseMasked = this.flowClassProviderService.getTableMissFlowClass().baseCookie() & ~0xffffffffffffL;

                try {
                    Set<Flow> realSwitchFlows = new HashSet<>();
                    flowStats.stream()
                            .filter(flowStatsMessage -> isCookieToSynchronize(flowStatsMessage.getCookie()))
                            .forEach(mBodyFlowStats -> {
                                // The flow is rebuilt with the same fields the stored flows carry,
                                // so Flow.equals can match it against them.
                                Flow flow = new Flow(mBodyFlowStats.getPriority());
                                flow.setCookie(mBodyFlowStats.getCookie());

                                List<FlowInstruction> convertedInstructions = mBodyFlowStats.getInstructions()
                                        .stream()
                                        .map(flowInstructionConverter::convertHPInstruction)
                                        .collect(Collectors.toList());

                                // An entry with no instructions gets the factory's applyActions
                                // instruction, so it can compare equal to stored flows built that
                                // way.
                                if (!convertedInstructions.isEmpty()) {
                                    flow.addInstructions(convertedInstructions);
                                } else {
                                    flow.addInstruction(FlowInstructionFactory.applyActions());
                                }
                                // Copying into a HashSet makes the comparison ignore the order the
                                // switch reports the fields in.
                                Set<MatchField> matchFields = new HashSet<>(mBodyFlowStats.getMatch().getMatchFields());
                                flow.addMatchFields(matchFields);
                                flow.setTableId(mBodyFlowStats.getTableId());
                                flow.setHardTimeout(mBodyFlowStats.getHardTimeout());
                                flow.setIdleTimeout(mBodyFlowStats.getIdleTimeout());

                                // The table-miss flow is recognized by its top 16 cookie bits
                                // alone, and the flag stays set once found.
                                if (!tablemissExists.get() && (flow.getCookie() & ~0xffffffffffffL) == tableMissFlowClassBaseMasked) {
                                    tablemissExists.set(true);
                                }

                                realSwitchFlows.add(flow);
                            });

                    Set<Flow> inMemorySwitchFlows = this.flowsDatabase.getSwitchFlows(dataPathId);

                    // Both differences rely on Flow.equals, so a flow that differs only in, say,
                    // its idle timeout lands in both sets: the switch copy is removed and the
                    // stored copy added.
                    Set<Flow> flowsToBeRemoved = SetUtils.difference(realSwitchFlows, inMemorySwitchFlows);
                    Set<Flow> flowsToBeImplemented = SetUtils.difference(inMemorySwitchFlows, realSwitchFlows);

                    // While traffic is blocked, hard-lock flows (same top 24 bits as the hard-lock
                    // cookie) are never removed.
                    if (settingsService.getNetworkSettings().isBlockTraffic()) {
                        flowsToBeRemoved = flowsToBeRemoved.stream()
                                .filter(x -> (x.getCookie() & ~0xffffffffffL) != (SpearConfig.getHardLockCookie() & ~0xffffffffffL))
                                .collect(Collectors.toSet());
                    }

                    // While the looping lock is active, upgrade-lock flows, matched on their top
                    // 24 bits, are never removed.
                    if (settingsService.getSpearSettings().isLoopingLockActive()) {
                        flowsToBeRemoved = flowsToBeRemoved.stream()
                                .filter(x -> (x.getCookie() & ~0xffffffffffL) != (SpearConfig.getUpgradeLockCookie() & ~0xffffffffffL))
                                .collect(Collectors.toSet());
                    }

                    // No table-miss flow: the switch is not initialized yet, so keep the lock flows
                    if (!tablemissExists.get() && settingsService.getNetworkSettings().isActive()) {
                        // The switch lock flow is requested before anything is filtered, and both
                        // change-lock classes are then kept by exact cookie while the upgrade and
                        // hard locks are kept by their top 24 bits.
                        this.flowService.addChangesSwitchLockFlow(dataPathId);
                        long flowsToBeRemovedSizeOld = flowsToBeRemoved.size();
                        flowsToBeRemoved = flowsToBeRemoved.stream()
                                .filter(x -> x.getCookie() != this.flowClassProviderService.getChangesPortLockFlowClass().baseCookie() &&
                                        x.getCookie() != this.flowClassProviderService.getChangesSwitchLockFlowClass().baseCookie() &&
                                        (x.getCookie() & ~0xffffffffffL) != (SpearConfig.getUpgradeLockCookie() & ~0xffffffffffL) &&
                                        (x.getCookie() & ~0xffffffffffL) != (SpearConfig.getHardLockCookie() & ~0xffffffffffL)
                                )
                                .collect(Collectors.toSet());
                        long flowsToBeRemovedSizeNew = flowsToBeRemoved.size();
                        // Logs only when the filter actually held back at least one lock flow.
                        if (flowsToBeRemovedSizeOld != flowsToBeRemovedSizeNew) {
                            LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, "Switch {} is not ready. I don't remove the locks yet. {}/{}", dataPathId, flowsToBeRemovedSizeOld, flowsToBeRemovedSizeNew);
                        }
                        // Runs on every cycle in which the switch still lacks a table-miss flow
                        // while the network is active.
                        this.flowService.initializeSwitch(dataPathId, settingsService.getSpearSettings().isDnsToControllerActive());
                    }

                    int flowsToBeImplementedSize = flowsToBeImplemented.size();
                    int flowsToBeRemovedSize = flowsToBeRemoved.size();
                    // The switch is touched only when at least one flow must be added or removed.
                    if (flowsToBeImplementedSize != 0 || flowsToBeRemovedSize != 0) {
                        LogHelper.log(SpearConfig.DEBUG_LEVEL_INFORMATION, LogHelper.LogCode.FSR01, "Flows synchronizer found differences on switch {}: {} flows will be added and {} will be removed. Mem size: {}/ Real size: {}",
                                dataPathId,
                                flowsToBeImplementedSize,
                                flowsToBeRemovedSize,
                                inMemorySwitchFlows.size(),
                                realSwitchFlows.size());
                        if (flowsToBeImplementedSize > 0) {
                            LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.FSR02, "Flows will be added: {} {}", dataPathId,
                                    flowsToBeImplemented);
                        }
                        // All removals run before any additions, so a changed flow's old copy is
                        // removed before its new copy is added.
                        flowsToBeRemoved.forEach(flow -> this.flowImplementer.removeFlow(dataPathId, flow));
                        flowsToBeImplemented.forEach(flow -> this.flowImplementer.addFlow(dataPathId, flow));
                    }
                } catch (Exception e1) {
                    // Catching per switch lets the loop go on to the next switch. When the
                    // debug-level log call returns false, a warning with only the message is
                    // logged.
                    e1.printStackTrace();
                    if (!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.FSR03, "Exception during flows synchronization {}", e1)) {
                        LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, LogHelper.LogCode.FSR03, "Exception during flows synchronization: {}", e1.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures outside the per-switch block, such as from getFlowStats itself, and
            // ends this run.
            if (!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.FSR04, "Exception during flows synchronization {}", e)) {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, LogHelper.LogCode.FSR04, "Exception during flows synchronization: {}", e.getMessage());
            }
        }
    }

    /**
     * Scans all pairs linearly and returns on the first match. With a 48-bit mask, a cookie that
     * differs from a base only in its low 48 bits matches; an empty set matches nothing.
     */
    private boolean isCookieToSynchronize(long cookie) {
        for (Pair<Long, Long> cookieMaskPair : cookiesToSynchronize) {
            Long baseCookie = cookieMaskPair.getFirst();
            Long mask = cookieMaskPair.getSecond();

            if ((baseCookie & mask) == (cookie & mask)) {
                return true;
            }
        }
        return false;
    }
}
