package com.beltalio.spear.manager.licence.impl;

import com.beltalio.spear.RunningSpear;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.domain.entity.Settings;
import com.beltalio.spear.manager.licence.LicenceCheck;
import com.beltalio.spear.springproxy.SpearSpringProxy;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.TableId;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.TcpUdpPort;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.Udp;
import com.hp.util.pkt.UnknownProtocol;
import controllerstub.ControllerStub;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

import static com.beltalio.spear.RunningSpear.flow;
import static com.beltalio.spear.RunningSpear.json;
import static com.beltalio.spear.RunningSpear.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The licence check on a running program whose installation trial has run out: it deactivates the
 * application, whose actions then leave the switches and stay off. Runs in its own JVM, since it
 * switches the application off; it puts the stored trial end back.
 */
public class LicenceExpiryJobTest {

    private static final DataPathId SWITCH = DataPathId.valueOf("00:00:00:00:00:00:0c:01");

    @Test
    public void expiredTrialDeactivatesTheActionsAndTheVlanCopies() throws Exception {
        ControllerStub host = RunningSpear.get();
        long sw = RunningSpear.connectSwitch(SWITCH, 1L, 2L);
        long id = json("POST", "sc/api/1/actions", ("{'data':{'name':'lic_" + System.currentTimeMillis() + "','type':'ADD_FLOW','enabled':1,"
                + "'alwaysactive':1,'switchID':" + sw + ",'priority':1234,'table':0,'matchDstIP':'10.10.0.1','transportProtocol':'UDP',"
                + "'matchDstPort':5000,'flowActionTypes':[{'type':'FORWARD','outputPortNumber':2},{'type':'COPY_PACKET_TO_VLAN','newVlan':42}]}}")
                .replace('\'', '"')).get("item").get("id").asLong();
        long cookie = host.controller().getFlowClass("com.beltalio.networkprogramming.action").baseCookie() + id * 4096;
        waitFor("the action's flow and active state", () -> flow(SWITCH, cookie) != null
                && json("GET", "sc/api/1/actions/" + id, null).get("item").get("lastState").asInt() == 1);
        assertEquals(1, vlanCopiesOfAPacketIn(cookie));

        LicenceCheck licenceCheck = SpearSpringProxy.getBean(LicenceCheck.class);
        LicenceServiceImpl licenceService = SpearSpringProxy.getBean(LicenceServiceImpl.class);
        SettingsService settingsService = SpearSpringProxy.getBean(SettingsService.class);
        Settings settings = settingsService.getSpearSettings();
        Date trialEnd = settings.getInstallationTrialEnd();
        licenceCheck.run();
        try {
            // installed 15 days ago: the trial ended yesterday; the licence service takes the stored date as at a start
            settings.setInstallationTrialEnd(new Date(System.currentTimeMillis() - 86400000L));
            settingsService.updateSpearSettings(settings);
            licenceService.postConstruct();
            licenceCheck.run();
            waitFor("the action's flow to leave", () -> flow(SWITCH, cookie) == null);
            assertEquals(0, vlanCopiesOfAPacketIn(cookie));

            // the switch comes back READY: once it holds its base flows again, the action's flow stays away
            host.controller().removeSwitch(SWITCH);
            host.controller().addSwitch(SWITCH, Arrays.asList(1L, 2L), "test switch");
            waitFor("the base flows of the reconnected switch", () -> !host.controller().getFlowStats(SWITCH, TableId.ALL).isEmpty());
            Thread.sleep(3000);
            assertNull(flow(SWITCH, cookie));
        } finally {
            settings = settingsService.getSpearSettings();
            settings.setInstallationTrialEnd(trialEnd);
            settingsService.updateSpearSettings(settings);
            licenceService.postConstruct();
            licenceCheck.run();
        }
        waitFor("the action's flow back", () -> flow(SWITCH, cookie) != null);
        json("DELETE", "sc/api/1/actions/" + id, null);
        waitFor("the action's flow to leave", () -> flow(SWITCH, cookie) == null);
        host.controller().removeSwitch(SWITCH);
    }

    /** The VLAN copies that a packet-in sent to the controller by the action's flow gives. */
    private static int vlanCopiesOfAPacketIn(long cookie) throws Exception {
        ControllerStub host = RunningSpear.get();
        int before = host.controller().getPacketOuts().size();
        host.controller().packetIn(SWITCH, 1, Codec.encode(new Packet(new Ethernet.Builder().srcAddr(MacAddress.valueOf("02:0c:00:00:00:09"))
                .dstAddr(MacAddress.valueOf("02:0c:00:00:00:01")).build(), new Ip.Builder().srcAddr(IpAddress.valueOf("10.10.0.9"))
                .dstAddr(IpAddress.valueOf("10.10.0.1")).build(), new Udp.Builder().srcPort(TcpUdpPort.udpPort(4000))
                .dstPort(TcpUdpPort.udpPort(5000)).build(), new UnknownProtocol.Builder().bytes(new byte[8]).build())), cookie);
        return RunningSpear.vlanCopies(SWITCH, 42, before).size();
    }
}
