package com.beltalio.spear.manager;

import com.beltalio.spear.RunningSpear;
import com.beltalio.spear.config.SpearConfig;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.TableId;
import com.hp.sdn.app.ApplicationEventType;
import controllerstub.ControllerStub;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertTrue;

/**
 * The app lifecycle through the host: UPGRADING for the program's application id runs its
 * @BeforeUpgrade hooks, which lock the ports of a loop that are off the tree. Runs in its own JVM
 * (one program per test class), since it stops the program's managers.
 */
public class AppLifecycleJobTest {

    private static final DataPathId SWITCH = DataPathId.valueOf("00:00:00:00:00:00:10:01");
    private static final DataPathId OTHER = DataPathId.valueOf("00:00:00:00:00:00:10:02");

    @Test
    public void upgradingLocksThePortsOfTheConnectedSwitches() throws Exception {
        ControllerStub host = RunningSpear.get();
        host.controller().addSwitch(SWITCH, Arrays.asList(1L, 2L), "switch lifecycle");
        host.controller().addSwitch(OTHER, Arrays.asList(1L, 2L), "switch lifecycle");
        host.links().addLink(SWITCH, 1, OTHER, 1);
        host.links().addLink(SWITCH, 2, OTHER, 2);
        long deadline = System.currentTimeMillis() + 30000;
        while (RunningSpear.call("GET", "sc/api/1/links?sort=%7B%7D", null).body.split(OTHER.toString(), -1).length < 3) {
            assertTrue("loop in topology", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
        }

        host.apps().send(ApplicationEventType.UPGRADING, "other.app");
        assertTrue(upgradeLocks() == 0);
        host.apps().send(ApplicationEventType.UPGRADING, "com.beltalio.spear");
        assertTrue(upgradeLocks() > 0);
        host.controller().removeSwitch(SWITCH);
        host.controller().removeSwitch(OTHER);
    }

    private static long upgradeLocks() throws Exception {
        ControllerStub host = RunningSpear.get();
        long prefix = SpearConfig.getUpgradeLockCookie() & 0xFFFFFF0000000000L;
        return Arrays.asList(SWITCH, OTHER).stream()
                .flatMap(dpid -> host.controller().getFlowStats(dpid, TableId.ALL).stream())
                .filter(f -> (f.getCookie() & 0xFFFFFF0000000000L) == prefix).count();
    }
}
