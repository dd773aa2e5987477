package com.beltalio.spear.manager;

import com.beltalio.spear.RunningSpear;
import com.beltalio.spear.config.SpearConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.TableId;
import com.hp.sdn.app.ApplicationEventType;
import controllerstub.ControllerStub;
import org.junit.Test;

import java.util.stream.Stream;

import static com.beltalio.spear.RunningSpear.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app lifecycle through the host: DISABLING for the program's application id deactivates its
 * actions; UPGRADING runs its @BeforeUpgrade hooks, which lock the ports of a loop that are off the
 * tree, and UNINSTALLING lifts them. Runs in its own JVM (one program per test class), since it
 * stops the program's managers.
 */
public class AppLifecycleJobTest {

    private static final DataPathId SWITCH = DataPathId.valueOf("00:00:00:00:00:00:10:01");
    private static final DataPathId OTHER = DataPathId.valueOf("00:00:00:00:00:00:10:02");

    @Test
    public void disablingDeactivatesTheActionsAndUpgradingLocksThePortsOfTheConnectedSwitches() throws Exception {
        ControllerStub host = RunningSpear.get();
        long sw = RunningSpear.connectSwitch(SWITCH, 1L, 2L);
        RunningSpear.connectSwitch(OTHER, 1L, 2L);
        host.links().addLink(SWITCH, 1, OTHER, 1);
        host.links().addLink(SWITCH, 2, OTHER, 2);
        waitFor("loop in the topology", () -> {
            int active = 0;
            for (JsonNode link : RunningSpear.json("GET", "sc/api/1/links?sort=%7B%7D", null).path("items")) {
                active += link.path("active").asInt() == 1 && link.toString().contains(OTHER.toString()) ? 1 : 0;
            }
            return active == 2;
        });

        long id = RunningSpear.json("POST", "sc/api/1/actions", ("{'data':{'name':'life_" + System.currentTimeMillis() + "','type':'ADD_FLOW',"
                + "'enabled':1,'alwaysactive':1,'switchID':" + sw + ",'priority':1,'table':0,'transportProtocol':'ANY','flowActionTypes':[{'type':'DROP'}]}}")
                .replace('\'', '"')).get("item").get("id").asLong();
        long cookie = host.controller().getFlowClass("com.beltalio.networkprogramming.action").baseCookie() + id * 4096;
        waitFor("the action's flow and active state", () -> RunningSpear.flow(SWITCH, cookie) != null
                && RunningSpear.json("GET", "sc/api/1/actions/" + id, null).get("item").get("lastState").asInt() == 1);
        host.apps().send(ApplicationEventType.DISABLING, "com.beltalio.spear");
        waitFor("the action's flow to leave", () -> RunningSpear.flow(SWITCH, cookie) == null);

        assertEquals(0, upgradeLocks());
        host.apps().send(ApplicationEventType.UPGRADING, "com.beltalio.spear");
        assertTrue(upgradeLocks() > 0);
        RunningSpear.json("DELETE", "sc/api/1/actions/" + id, null);
        host.apps().send(ApplicationEventType.UNINSTALLING, "com.beltalio.spear");
        assertEquals(0, upgradeLocks());
        host.controller().removeSwitch(SWITCH);
        host.controller().removeSwitch(OTHER);
    }

    private static long upgradeLocks() throws Exception {
        ControllerStub host = RunningSpear.get();
        long prefix = SpearConfig.getUpgradeLockCookie() & 0xFFFFFF0000000000L;
        return Stream.of(SWITCH, OTHER).flatMap(dpid -> host.controller().getFlowStats(dpid, TableId.ALL).stream())
                .filter(f -> (f.getCookie() & 0xFFFFFF0000000000L) == prefix).count();
    }
}
