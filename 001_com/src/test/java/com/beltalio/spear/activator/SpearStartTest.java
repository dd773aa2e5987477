package com.beltalio.spear.activator;

import com.beltalio.spear.RunningSpear;
import controllerstub.ControllerStub;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The bundle start: SpearActivator builds the context inside the host, registers its UI extension
 * and flow classes, and its REST API answers through web.xml only with a valid token.
 */
public class SpearStartTest {

    @Test
    public void theProgramStartsInTheHostAndServesItsApiBehindTheToken() throws Exception {
        ControllerStub host = RunningSpear.get();
        assertTrue(host.uiExtensions().extensions().containsKey("spear"));
        assertTrue(host.controller().getFlowClasses().stream().anyMatch(fc -> fc.id().startsWith("com.beltalio")));

        RunningSpear.Reply withToken = RunningSpear.call("GET", "sc/api/1/shared?action=select_switches", null);
        assertEquals(withToken.toString(), 200, withToken.status);
        assertEquals(401, RunningSpear.call("GET", "sc/api/1/shared?action=select_switches", null, false).status);
    }
}
