package com.beltalio.spear.businesslogic;

import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.flow.factory.*;
import com.beltalio.spear.businesslogic.flow.model.Flow;
import com.beltalio.spear.businesslogic.ports.impl.PortsManagerImpl;
import com.beltalio.spear.businesslogic.routers.impl.*;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.businesslogic.topology.api.*;
import com.beltalio.spear.businesslogic.topology.changes.api.TopologyChangesApplyerService;
import com.beltalio.spear.businesslogic.topology.model.*;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.repository.api.PortEntityRepository;
import com.beltalio.spear.domain.entity.*;
import com.beltalio.spear.domain.event.*;
import com.beltalio.spear.domain.event.enums.RouterEventType;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.*;
import com.hp.of.lib.match.*;
import com.hp.util.ip.*;
import org.junit.Test;
import org.springframework.context.ApplicationEventPublisher;

import java.lang.reflect.*;
import java.util.*;
import java.util.function.BiFunction;

import static org.junit.Assert.*;

/** Router failover between its connection points, the effective host limit of a port, and flow equality. */
public class NetworkRulesTest {

    public static final DataPathId DPID = DataPathId.valueOf("00:00:00:00:00:00:00:01");
    private static final MacAddress ROUTER_MAC = MacAddress.valueOf("00:00:00:00:00:aa");
    private final List<Object> events = new ArrayList<>();
    private final ApplicationEventPublisher publisher = fake(ApplicationEventPublisher.class, (m, a) -> events.add(a[0]));

    /** A stand-in of an interface: answers by method name and arguments; null gives a primitive's default. */
    public static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? (Object) (proxy == args[0]) : method.getName().equals("hashCode") ? (Object) 0 : "fake";
            }
            Object result = answer.apply(method.getName(), args);
            Class<?> returnType = method.getReturnType();
            return result == null && returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : result;
        }));
    }

    public static void inject(Object target, String fieldName, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(target, value);
    }

    public static ConnectionPoint cp(long port) {
        return new ConnectionPoint(DPID, BigPortNumber.bpn(port));
    }

    @Test
    public void routerFailsOverToALiveConnectionPointAndBackToItsMainOne() throws Exception {
        Set<ConnectionPoint> live = new HashSet<>();
        RoutersRepositoryImpl repository = new RoutersRepositoryImpl(null, null);
        RoutersManagerImpl manager = new RoutersManagerImpl();
        inject(manager, "routersRepository", repository);
        inject(manager, "topologyService", fake(TopologyService.class, (m, a) -> m.equals("isRouterActive") || live.contains(a[0])));
        inject(manager, "topologyElementsStatusService", fake(TopologyElementsStatusService.class, (m, a) -> live.contains(a[0])));
        inject(manager, "topologySwitchesManager", fake(TopologySwitchesManager.class, (m, a) -> null));
        inject(manager, "topologyChangesApplyerService", fake(TopologyChangesApplyerService.class, (m, a) -> null));
        inject(manager, "databaseService", fake(DatabaseService.class, (m, a) -> new HashSet<>()));
        inject(manager, "hpAdapterService", fake(HPAdapterService.class, (m, a) -> new HashSet<>()));
        inject(manager, "databaseLogger", fake(DatabaseLogger.class, (m, a) -> null));
        inject(manager, "publisher", publisher);

        manager.addRouter(new Router(IpAddress.valueOf("10.0.0.1"), ROUTER_MAC, new HashSet<>(Arrays.asList(cp(1), cp(2))), cp(1)));
        assertEquals(RouterEventType.ADDED, ((RouterEvent) events.get(0)).getRouterEventType());

        live.add(cp(2));        // the main point 1 is down, point 2 is up
        manager.runRefresh();
        RouterEvent failover = (RouterEvent) events.get(1);
        assertEquals(RouterEventType.MODIFIED, failover.getRouterEventType());
        assertEquals(cp(1), failover.getOldRouter().getActiveConnectionPoint());
        assertEquals(cp(2), manager.getRouter(ROUTER_MAC).getActiveConnectionPoint());

        live.add(cp(1));        // the main point is back
        manager.runRefresh();
        assertEquals(cp(1), ((RouterEvent) events.get(2)).getRouter().getActiveConnectionPoint());
        manager.runRefresh();   // nothing left to change
        assertEquals(3, events.size());

        manager.removeRouter(new Router(null, ROUTER_MAC, new HashSet<>(), null));
        assertEquals(RouterEventType.REMOVED, ((RouterEvent) events.get(3)).getRouterEventType());
        assertTrue(repository.getRouters().isEmpty());
    }

    @Test
    public void portHostLimitIsItsOwnOrTheNetworkSettingAndItsChangeIsPublished() {
        NetworkSettingsEntity networkSettings = new NetworkSettingsEntity();
        networkSettings.setHostLimitPerPort(5);
        PortsManagerImpl portsManager = new PortsManagerImpl(
                fake(PortEntityRepository.class, (m, a) -> m.equals("save") ? a[0] : new ArrayList<PortEntity>()),
                fake(SettingsService.class, (m, a) -> networkSettings), publisher);
        PortEntity port = new PortEntity();
        port.setSwitchEntity(new SwitchEntity());
        port.getSwitchEntity().setDpid(DPID);
        port.setPortNumber(3);
        port.setName("uplink");
        assertEquals(5, portsManager.getPortHostsLimit(DPID, 3));
        portsManager.savePort(port);        // a name only: the limit stays, no event
        assertTrue(events.isEmpty());
        assertEquals("uplink", portsManager.getAllPorts().get(DPID).get(3L).getName().get());

        port.setHostLimit(0);
        portsManager.savePort(port);
        assertEquals(0, portsManager.getPortHostsLimit(DPID, 3));
        assertEquals(cp(3), ((PortHostLimitChangedEvent) events.get(0)).getConnectionPoint());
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
                .addInstruction(FlowInstructionFactory.applyActions(FlowActionFactory.setMacDst(ROUTER_MAC),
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
