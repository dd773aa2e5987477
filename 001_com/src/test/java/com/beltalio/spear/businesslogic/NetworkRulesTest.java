package com.beltalio.spear.businesslogic;

import com.beltalio.spear.RunningSpear;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Arp;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Packet;
import org.junit.Test;

import static com.beltalio.spear.RunningSpear.json;
import static com.beltalio.spear.RunningSpear.waitFor;

/** The effective host limit of a port in the running program: its own limit where it has one, else the per-port setting. */
public class NetworkRulesTest {

    private static final DataPathId DPID = DataPathId.valueOf("00:00:00:00:00:00:09:01");
    private static final MacAddress HOST = MacAddress.valueOf("02:09:00:00:00:01");

    /** Whether the host, saying who it is at port 1 again, is implemented (1) or not (0). */
    private static boolean implemented(int state) throws Exception {
        RunningSpear.get().controller().packetIn(DPID, 1, Codec.encode(new Packet(
                new Ethernet.Builder().dstAddr(MacAddress.BROADCAST).srcAddr(HOST).type(EthernetType.ARP).build(),
                new Arp.Builder().opCode(Arp.OpCode.REQ).senderMacAddr(HOST).senderIpAddr(IpAddress.valueOf("10.9.0.1"))
                        .targetMacAddr(MacAddress.valueOf("00:00:00:00:00:00")).targetIpAddr(IpAddress.valueOf("10.9.0.254")).build())), -1L);
        return json("GET", "sc/api/1/hosts/" + HOST, null).path("item").path("implemented").asInt(-1) == state;
    }

    /** Port 1's own host limit; null: none. */
    private static void portLimit(long switchId, Integer limit) throws Exception {
        json("PUT", "sc/api/1/switches/" + switchId, "{\"data\":{\"name\":\"nr-switch\",\"description\":\"d\",\"ports\":[{\"id\":1,\"name\":\"nr-port\""
                + (limit == null ? "" : ",\"host_count_limit\":" + limit) + "}]}}");
    }

    private static void perPortSetting(int limit) throws Exception {
        json("PUT", "sc/api/1/networksettings/host_limit_per_port", "{\"data\":{\"host_limit_per_port\":" + limit + "}}");
    }

    @Test
    public void aPortsOwnHostLimitGoesBeforeThePerPortSetting() throws Exception {
        long switchId = RunningSpear.connectSwitch(DPID, 1L, 2L);
        int setting = json("GET", "sc/api/1/networksettings/host_limit_per_port", null).at("/item/host_limit_per_port").asInt();
        waitFor("the host implemented", () -> implemented(1));
        try {
            portLimit(switchId, 0);
            waitFor("the host off by the port's own limit 0", () -> implemented(0));
            perPortSetting(0);
            portLimit(switchId, 1);
            waitFor("the host back by the port's own limit 1 under a setting of 0", () -> implemented(1));
            portLimit(switchId, null);
            waitFor("the host off by the setting 0 once the port has no limit", () -> implemented(0));
        } finally {
            portLimit(switchId, null);
            perPortSetting(setting);
        }
        waitFor("the host back under the setting", () -> implemented(1));
    }
}
