package com.beltalio.spear.businesslogic;

import com.beltalio.spear.businesslogic.flow.factory.*;
import com.beltalio.spear.businesslogic.flow.model.Flow;
import com.beltalio.spear.businesslogic.ports.impl.PortsManagerImpl;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.dao.repository.api.PortEntityRepository;
import com.beltalio.spear.domain.entity.*;
import com.beltalio.spear.domain.event.PortHostLimitChangedEvent;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.*;
import com.hp.of.lib.match.*;
import com.hp.util.ip.*;
import org.junit.Test;
import org.springframework.context.ApplicationEventPublisher;

import java.lang.reflect.Proxy;
import java.util.*;

import static org.junit.Assert.*;

/** The effective host limit of a port, and the flow equality that the flow synchronizer rests on. */
public class NetworkRulesTest {

    private static final DataPathId DPID = DataPathId.valueOf("00:00:00:00:00:00:00:01");

    /** A stand-in of an interface whose every call goes to the answer (method name, arguments). */
    private static <T> T fake(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class ? "fake" : answer.apply(method.getName(), args)));
    }

    @Test
    public void portHostLimitIsItsOwnOrTheNetworkSettingAndItsChangeIsPublished() {
        List<Object> events = new ArrayList<>();
        NetworkSettingsEntity networkSettings = new NetworkSettingsEntity();
        networkSettings.setHostLimitPerPort(5);
        PortsManagerImpl portsManager = new PortsManagerImpl(
                fake(PortEntityRepository.class, (m, a) -> m.equals("save") ? a[0] : new ArrayList<PortEntity>()),
                fake(SettingsService.class, (m, a) -> networkSettings), fake(ApplicationEventPublisher.class, (m, a) -> events.add(a[0])));
        PortEntity port = new PortEntity();
        port.setSwitchEntity(new SwitchEntity());
        port.getSwitchEntity().setDpid(DPID);
        port.setPortNumber(3);
        port.setName("uplink");
        assertEquals(5, portsManager.getPortHostsLimit(DPID, 3));
        portsManager.savePort(port);        // a name only: the limit stays, no event
        assertTrue(events.isEmpty());

        port.setHostLimit(0);
        portsManager.savePort(port);
        assertEquals(0, portsManager.getPortHostsLimit(DPID, 3));
        assertEquals(new ConnectionPoint(DPID, BigPortNumber.bpn(3)), ((PortHostLimitChangedEvent) events.get(0)).getConnectionPoint());
        assertEquals(0, ((PortHostLimitChangedEvent) events.get(0)).getNewLimit());

        port.setHostLimit(null);
        portsManager.savePort(port);
        assertEquals(5, ((PortHostLimitChangedEvent) events.get(1)).getNewLimit());
        networkSettings.setHostLimitPerPort(7);
        assertEquals(7, portsManager.getPortHostsLimit(DPID, 3));
    }

    private static Flow flow(long outPort, int table) {
        return new Flow(100).setCookie(42)
                .addMatchField(FieldFactory.createBasicField(ProtocolVersion.V_1_3, OxmBasicFieldType.IN_PORT, BigPortNumber.bpn(1)))
                .addInstruction(FlowInstructionFactory.applyActions(FlowActionFactory.setMacDst(MacAddress.valueOf("00:00:00:00:00:aa")),
                        FlowActionFactory.portOutput(outPort), FlowActionFactory.controllerOutput()))
                .addInstruction(FlowInstructionFactory.gotoTable(TableId.valueOf(table)));
    }

    @Test
    public void flowsBuiltTwiceAreEqualSoTheSynchronizerFindsThem() {
        Set<Flow> installed = new HashSet<>(Collections.singleton(flow(2, 200)));
        assertTrue(installed.contains(flow(2, 200)));
        assertFalse(installed.contains(flow(3, 200)));
        assertFalse(installed.contains(flow(2, 100)));
        assertNotEquals(FlowActionFactory.allPortsOutput(), FlowActionFactory.normalOutput());
    }
}
