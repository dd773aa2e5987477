/*
 * Registers a fixed set of flow classes with the controller when the Spring bean starts, and
 * unregisters them when the bean is destroyed. Each register method builds a FlowClassRegistrator
 * from an id, the shared pass and a description. It sets the action classes and match fields,
 * takes the higher and lower id lists from the position of the id in the classes list, and stores
 * the returned FlowClass in a field. Most getters just return those fields. Two getters instead
 * ask the controller on every call. At shutdown, reflection finds every unregister method and
 * hands each stored class back to the controller with the same pass.
 */
package com.beltalio.spear.businesslogic.flow.classprovider;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.FlowClassRegistrator;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.match.OxmBasicFieldType;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring creates one bean and injects ControllerService through the constructor, then calls
 * postConstruct to register every class and preDestroy to unregister them, so the stored classes
 * exist only between those two calls.
 */
@Service
public class FlowClassProviderImpl implements FlowClassProviderService {


    /**
     * The same value goes to every FlowClassRegistrator and to every unregisterFlowClass call;
     * because the field is final, each class is unregistered with exactly the value it was
     * registered with.
     */
    private final String pass = "CHANGE_ME";

    // Ordered from highest to lowest priority; used to build the higher/lower id lists of each class
    private final List<String> classes = Arrays.asList("com.beltalio.networkmanager.changes.switchlock", "com.beltalio.networkmanager.changes.portlock",
            "com.beltalio.networkmanager.blockport.temporarily.dns",
            "com.beltalio.networkmanager.blockport.temporarily.dhcp",
            "com.beltalio.networkmanager.blockport.temporarily.arp",
            "com.beltalio.networkmanager.blockport.temporarily.icmp",
            "com.beltalio.networkmanager.blockport",
            "com.beltalio.networkmanager.blockport.broadcast",
            "com.beltalio.networkmanager.blockport.multicast",
            "com.beltalio.networkmanager.blockport.mac",
            "com.beltalio.networkmanager.ip6drop",
            "com.beltalio.networkprogramming.action",
            "com.beltalio.networkmanager.hostsisolation",
            "com.beltalio.networkmanager.dns",
            "com.beltalio.networkmanager.macrouting.arp",
            "com.beltalio.networkmanager.dhcp.goto",
            "com.beltalio.networkmanager.dhcp",
            "com.beltalio.networkmanager.broadcast.arp.goto",
            "com.beltalio.networkmanager.connectiontest",
            "com.beltalio.networkmanager.macrouting",
            "com.beltalio.networkmanager.broadcast.arp",
            "com.beltalio.networkmanager.broadcast.dhcp.goto",
            "com.beltalio.networkmanager.broadcast.dhcp",
            "com.beltalio.networkmanager.broadcast.ip",
            "com.beltalio.networkmanager.multicast",
            "com.beltalio.networkmanager.iprouting",
            "com.beltalio.networkmanager.broadcast",
            "com.beltalio.networkmanager.ovswitch.goto100.ipv4",
            "com.beltalio.networkmanager.ovswitch.goto100.arp",
            "com.beltalio.networkmanager.ovswitch.tablemiss",
            "com.beltalio.networkmanager.goto200",
            "com.beltalio.networkmanager.tablemiss.ipv4",
            "com.beltalio.networkmanager.tablemiss.200",
            "com.beltalio.networkmanager.tablemiss"
            );


    /**
     * Each field holds the FlowClass returned by one register method and stays null until
     * postConstruct has run; the matching unregister method reads it back at shutdown.
     */
    private FlowClass gotoTable100ArpFlowClass;
    private FlowClass gotoTable100IPv4FlowClass;
    private FlowClass tableMiss0FlowClass;
    private FlowClass tableMiss200FlowClass;
    private FlowClass changesSwitchLockFlowClass;
    private FlowClass changesPortLockFlowClass;
    private FlowClass hostsIsolationFlowClass;
    private FlowClass ipRoutingFlowClass;
    private FlowClass macRoutingFlowClass;
    private FlowClass macRoutingArpFlowClass;
    private FlowClass dhcpFlowClass;
    private FlowClass dnsFlowClass;
    private FlowClass connectionTestFlowClass;
    private FlowClass broadcastFlowClass;
    private FlowClass ipBroadcastFlowClass;
    private FlowClass multicastFlowClass;
    private FlowClass broadcastArpFlowClass;
    private FlowClass broadcastDhcpFlowClass;
    private FlowClass tableMissIPv4FlowClass;
    private FlowClass tableMissFlowClass;
    private FlowClass portDisablingFlowClass;
    private FlowClass portBroadcastDisablingFlowClass;
    private FlowClass portMulticastDisablingFlowClass;
    private FlowClass portMacDisablingFlowClass;
    private FlowClass ip6DropFlowClass;
    private FlowClass arpGotoTableFlowClass;
    private FlowClass broadcastDhcpGotoTableFlowClass;
    private FlowClass macRoutingDhcpGotoTableFlowClass;
    private FlowClass gotoTable200FlowClass;
    private FlowClass temporarilyPortBlockForDnsFlowClass;
    private FlowClass temporarilyPortBlockForDhcpFlowClass;
    private FlowClass temporarilyPortBlockForArpFlowClass;
    private FlowClass temporarilyPortBlockForIcmpFlowClass;
    private FlowClass networkProgrammingActionFlowClass;

    /**
     * Used by every registration and unregistration, and by the two getters that look classes up
     * on each call.
     */
    private final ControllerService controllerService;


    /**
     * Constructor injection sets the final controllerService before any lifecycle callback, so
     * registerClasses always finds it set.
     */
    @Autowired
    public FlowClassProviderImpl(ControllerService controllerService) {
        this.controllerService = controllerService;
    }

    /**
     * Runs once after injection; all 34 register methods run from here, and the plain getters
     * return null before this point.
     */
    @PostConstruct
    private void postConstruct() {
        registerClasses();
    }

    /**
     * Called by the container on shutdown so that each class registered at startup is passed back
     * to unregisterFlowClass before the bean goes away.
     */
    @PreDestroy
    private void preDestroy() {
        unregisterClasses();
    }


    /**
     * Filters by id prefix rather than by the fields of this class. It therefore also returns any
     * class with a "com.beltalio" id that was registered elsewhere, and it asks the controller again
     * on every call.
     */
    @Override
    public Set<FlowClass> getBeltalioFlowClasses() {
        // Collectors.toSet builds a new set on each call with no defined iteration order.
        return controllerService.getFlowClasses().stream().filter(flowClass -> flowClass.id().startsWith("com.beltalio")).collect(Collectors.toSet());
    }

    @Override
    public FlowClass getTableMiss200FlowClass() {
        // Returns the class registered under the tablemiss.200 id; like every plain getter here,
        // it returns null until postConstruct has run.
        return tableMiss200FlowClass;
    }

    @Override
    public FlowClass getChangesSwitchLockFlowClass() {
        return changesSwitchLockFlowClass;
    }

    @Override
    public FlowClass getChangesPortLockFlowClass() {
        return changesPortLockFlowClass;
    }

    @Override
    public FlowClass getIpRoutingFlowClass() {
        return ipRoutingFlowClass;
    }

    @Override
    public FlowClass getMacRoutingFlowClass() {
        return macRoutingFlowClass;
    }

    @Override
    public FlowClass getMacRoutingArpFlowClass() {
        return macRoutingArpFlowClass;
    }

    @Override
    public FlowClass getDhcpFlowClass() {
        return dhcpFlowClass;
    }

    @Override
    public FlowClass getBroadcastFlowClass() {
        return broadcastFlowClass;
    }

    @Override
    public FlowClass getIpBroadcastFlowClass() {
        return ipBroadcastFlowClass;
    }

    @Override
    public FlowClass getMulticastFlowClass() {
        return multicastFlowClass;
    }

    @Override
    public FlowClass getBroadcastArpFlowClass() {
        return broadcastArpFlowClass;
    }

    @Override
    public FlowClass getBroadcastDhcpFlowClass() {
        return broadcastDhcpFlowClass;
    }

    @Override
    public FlowClass getTableMissIPv4FlowClass() {
        return tableMissIPv4FlowClass;
    }

    @Override
    public FlowClass getTableMissFlowClass() {
        return tableMissFlowClass;
    }

    @Override
    public FlowClass getPortDisablingFlowClass() {
        return portDisablingFlowClass;
    }

    @Override
    public FlowClass getArpGotoTableFlowClass() {
        return arpGotoTableFlowClass;
    }

    @Override
    public FlowClass getBroadcastDhcpGotoTableFlowClass() {
        return broadcastDhcpGotoTableFlowClass;
    }

    @Override
    public FlowClass getHostsIsolationFlowClass() {
        return hostsIsolationFlowClass;
    }

    /**
     * Holds the class registered under the id "com.beltalio.networkmanager.dhcp.goto" by
     * registerDhcpServerClientGotoTableFlowClass.
     */
    @Override
    public FlowClass getMacRoutingDhcpGotoTableFlowClass() {
        return macRoutingDhcpGotoTableFlowClass;
    }

    @Override
    public FlowClass getGotoTable200FlowClass() {
        return gotoTable200FlowClass;
    }

    @Override
    public FlowClass getHPIpNormal() {
        // Unlike the other getters, this looks up a class this bean does not register, by id, on
        // every call; that id is also one of the six fixed lower ids given to each registered
        // class, so all of them rank above it.
        return controllerService.getFlowClass("com.hp.sdn.ip.normal");
    }

    @Override
    public FlowClass getIp6DropFlowClass() {
        return ip6DropFlowClass;
    }

    @Override
    public FlowClass getDnsFlowClass() {
        return dnsFlowClass;
    }

    @Override
    public FlowClass getPortBroadcastDisablingFlowClass() {
        return portBroadcastDisablingFlowClass;
    }

    @Override
    public FlowClass getPortMulticastDisablingFlowClass() {
        return portMulticastDisablingFlowClass;
    }

    @Override
    public FlowClass getPortMacDisablingFlowClass() {
        return portMacDisablingFlowClass;
    }

    @Override
    public FlowClass getConnectionTestFlowClass() {
        return connectionTestFlowClass;
    }

    @Override
    public FlowClass getOvSwitchGotoTable100ArpFlowClass() {
        // The field and getter names differ: this returns gotoTable100ArpFlowClass, registered
        // under the ovswitch.goto100.arp id.
        return gotoTable100ArpFlowClass;
    }

    @Override
    public FlowClass getOvSwitchGotoTable100IPv4FlowClass() {
        return gotoTable100IPv4FlowClass;
    }

    @Override
    public FlowClass getOvSwitchTableMiss0FlowClass() {
        // Returns tableMiss0FlowClass, registered under the ovswitch.tablemiss id at index 29,
        // which ranks above goto200 and the three plain table-miss classes.
        return tableMiss0FlowClass;
    }

    @Override
    public FlowClass getTemporarilyPortBlockForDnsFlowClass() {
        return temporarilyPortBlockForDnsFlowClass;
    }

    @Override
    public FlowClass getTemporarilyPortBlockForDhcpFlowClass() {
        return temporarilyPortBlockForDhcpFlowClass;
    }

    @Override
    public FlowClass getTemporarilyPortBlockForArpFlowClass() {
        return temporarilyPortBlockForArpFlowClass;
    }

    @Override
    public FlowClass getTemporarilyPortBlockForIcmpFlowClass() {
        return temporarilyPortBlockForIcmpFlowClass;
    }

    @Override
    public FlowClass getNetworkProgrammingActionFlowClass() {
        return networkProgrammingActionFlowClass;
    }



    /**
     * Calls the 34 register methods in an order that differs from the classes list; each class
     * gets its priority from its position in that list through getHigherIds and getLowerIds, not
     * from this call order. A new class needs its id in the list, a field, a call here and a
     * method whose name starts with "unregister".
     */
    private void registerClasses() {
        registerChangesSwitchLockFlowClass();
        registerChangesPortLockFlowClass();
        registerArpGotoTableFlowClass();
        registerBroadcastArpFlowClass();
        registerBroadcastDhcpFlowClass();
        registerHostsIsolationFlowClass();
        registerTemporarilyPortBlockForDnsFlowClass();
        registerTemporarilyPortBlockForDhcpFlowClass();
        registerTemporarilyPortBlockForArpFlowClass();
        registerTemporarilyPortBlockForIcmpFlowClass();
        registerPortDisablingFlowClass();
        registerPortBroadcastDisablingFlowClass();
        registerPortMulticastDisablingFlowClass();
        registerPortMacDisablingFlowClass();
        registerTableMissIPv4FlowClass();
        registerTableMissFlowClass();
        registerMacRoutingArpFlowClass();
        registerDhcpServerClientGotoTableFlowClass();
        registerDhcpServerClientFlowClass();
        registerDnsFlowClass();
        registerMacRoutingFlowClass();
        registerConnectionTestFlowClass();
        registerIpBroadcastFlowClass();
        registerBroadcastDhcpGotoTableFlowClass();
        registerMulticastFlowClass();
        registerIpRoutingFlowClass();
        registerBroadcastFlowClass();
        registerGotoTable200FlowClass();
        registerTableMiss200FlowClass();
        registerGotoTable100ArpFlowClass();
        registerGotoTable100IPv4FlowClass();
        registerTableMiss0FlowClass();
        registerIp6DropFlowClass();
        registerNetworkProgrammingActionFlowClass();
    }

    // Invokes every declared unregister* method via reflection
    private void unregisterClasses() {
        // getDeclaredMethods returns only the methods declared on the runtime class, private ones
        // included, in no order Java guarantees, so shutdown does not unregister the classes in
        // any fixed sequence.
        for (Method method: getClass().getDeclaredMethods()) {
            // The name check keeps this method from invoking itself and recursing without end;
            // every other method whose name starts with "unregister" is invoked, whatever field it
            // uses.
            if(!method.getName().equals("unregisterClasses") && method.getName().startsWith("unregister")) {
                // The unregister methods are private, so without this call invoke would throw
                // IllegalAccessException.
                method.setAccessible(true);
                try {
                    // invoke passes no arguments, so it fits only parameterless methods; an
                    // exception thrown inside one arrives wrapped in InvocationTargetException.
                    method.invoke(this);
                } catch (Exception e) {
                    // Catching each method separately lets the loop go on, so one class that fails
                    // to unregister does not stop the rest; the failure is only printed to
                    // standard error.
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * At index 28, getHigherIds gives 29 ids: the steal id plus entries 0 to 27, which include the
     * goto100.ipv4 class. getLowerIds gives 11: five list entries and the six fixed ids. Only the
     * GOTO action class is set, with no match fields.
     */
    private void registerGotoTable100ArpFlowClass() {
        String id = "com.beltalio.networkmanager.ovswitch.goto100.arp";
        // The constructor takes the id, the shared pass and a description. The id must appear in
        // classes, or the priority lists fall back as described at getLowerIds.
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs ARP packets to table 100");
        registrator.actions(FlowClass.ActionClass.GOTO);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        // register returns the FlowClass, and storing it is what lets the getter and the matching
        // unregister method reach it later.
        gotoTable100ArpFlowClass = registrator.register(controllerService);
    }

    private void unregisterGotoTable100ArpFlowClass() {
        controllerService.unregisterFlowClass(gotoTable100ArpFlowClass, pass);
    }


    /**
     * Index 27, directly above the goto100.arp class, so it gets 28 higher ids and 12 lower ones;
     * like that class it sets only GOTO and no match fields.
     */
    private void registerGotoTable100IPv4FlowClass() {
        String id = "com.beltalio.networkmanager.ovswitch.goto100.ipv4";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs IPV4 packets to table 100");
        registrator.actions(FlowClass.ActionClass.GOTO);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        gotoTable100IPv4FlowClass = registrator.register(controllerService);
    }

    private void unregisterGotoTable100IPv4FlowClass() {
        controllerService.unregisterFlowClass(gotoTable100IPv4FlowClass, pass);
    }

    /**
     * First in classes, so getHigherIds returns only the steal id, and getLowerIds returns all 33
     * other entries plus the six fixed ids, 39 in all. It sets DROP with no match fields.
     */
    private void registerChangesSwitchLockFlowClass() {
        String id = "com.beltalio.networkmanager.changes.switchlock";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Drops all packets on new discovered switch");
        registrator.actions(FlowClass.ActionClass.DROP);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        changesSwitchLockFlowClass = registrator.register(controllerService);
    }

    private void unregisterChangesSwitchLockFlowClass() {
        controllerService.unregisterFlowClass(changesSwitchLockFlowClass, pass);
    }

    /**
     * Index 1: the higher ids are the steal id and the switch lock class, and there are 38 lower
     * ids. It differs from the switch lock class in its action setup only by the IN_PORT match
     * field.
     */
    private void registerChangesPortLockFlowClass() {
        String id = "com.beltalio.networkmanager.changes.portlock";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Drops all packets on new discovered link port");
        // actions returns the registrator, so fields chains onto the same builder, and the later
        // higherIds and lowerIds calls act on that builder too.
        registrator.actions(FlowClass.ActionClass.DROP).fields(OxmBasicFieldType.IN_PORT);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        changesPortLockFlowClass = registrator.register(controllerService);
    }

    private void unregisterChangesPortLockFlowClass() {
        controllerService.unregisterFlowClass(changesPortLockFlowClass, pass);
    }

    /**
     * Index 6, so 7 higher ids and 33 lower ones. DROP with IN_PORT only, the same setup as the
     * port lock class at index 1, which ranks above it together with the four temporary block
     * classes at 2 to 5.
     */
    private void registerPortDisablingFlowClass() {
        String id = "com.beltalio.networkmanager.blockport";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Drops packets received by port");
        registrator.actions(FlowClass.ActionClass.DROP).fields(OxmBasicFieldType.IN_PORT);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        portDisablingFlowClass = registrator.register(controllerService);
    }

    private void unregisterPortDisablingFlowClass() {
        controllerService.unregisterFlowClass(portDisablingFlowClass, pass);
    }

    /**
     * Index 7, just below the plain block-port class, so 8 higher ids and 32 lower ones. DROP with
     * IN_PORT and ETH_DST, the same field pair as the block-port mac class at index 9.
     */
    private void registerPortBroadcastDisablingFlowClass() {
        String id = "com.beltalio.networkmanager.blockport.broadcast";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Drops broadcast packets received by port");
        registrator.actions(FlowClass.ActionClass.DROP).fields(OxmBasicFieldType.IN_PORT, OxmBasicFieldType.ETH_DST);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        portBroadcastDisablingFlowClass = registrator.register(controllerService);
    }

    private void unregisterPortBroadcastDisablingFlowClass() {
        controllerService.unregisterFlowClass(portBroadcastDisablingFlowClass, pass);
    }

    /**
     * Index 2, the first of the four temporary block classes at 2 to 5, so 3 higher ids and 37
     * lower ones. DROP with IN_PORT, ETH_TYPE, UDP_SRC and UDP_DST; unlike the DHCP variant it
     * does not list IP_PROTO.
     */
    private void registerTemporarilyPortBlockForDnsFlowClass() {
        String id = "com.beltalio.networkmanager.blockport.temporarily.dns";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Temporarily disables port when DNS storm is detected");
        registrator.actions(FlowClass.ActionClass.DROP).fields(OxmBasicFieldType.IN_PORT, OxmBasicFieldType.ETH_TYPE,
                OxmBasicFieldType.UDP_SRC, OxmBasicFieldType.UDP_DST);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        temporarilyPortBlockForDnsFlowClass = registrator.register(controllerService);
    }

    private void unregisterTemporarilyPortBlockForDnsFlowClass() {
        controllerService.unregisterFlowClass(temporarilyPortBlockForDnsFlowClass, pass);
    }

    /**
     * Index 3, so 4 higher ids and 36 lower ones. DROP with IN_PORT, ETH_TYPE, IP_PROTO, UDP_DST
     * and UDP_SRC, five fields in all.
     */
    private void registerTemporarilyPortBlockForDhcpFlowClass() {
        String id = "com.beltalio.networkmanager.blockport.temporarily.dhcp";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Temporarily disables port when DHCP storm is detected");
        registrator.actions(FlowClass.ActionClass.DROP).fields(OxmBasicFieldType.IN_PORT, OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.IP_PROTO,
                OxmBasicFieldType.UDP_DST, OxmBasicFieldType.UDP_SRC);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        temporarilyPortBlockForDhcpFlowClass = registrator.register(controllerService);
    }

    private void unregisterTemporarilyPortBlockForDhcpFlowClass() {
        controllerService.unregisterFlowClass(temporarilyPortBlockForDhcpFlowClass, pass);
    }

    /**
     * Index 4, so 5 higher ids and 35 lower ones. DROP with IN_PORT, ETH_DST and ETH_TYPE.
     */
    private void registerTemporarilyPortBlockForArpFlowClass() {
        String id = "com.beltalio.networkmanager.blockport.temporarily.arp";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Temporarily disables port when ARP storm is detected");
        registrator.actions(FlowClass.ActionClass.DROP).fields(OxmBasicFieldType.IN_PORT, OxmBasicFieldType.ETH_DST, OxmBasicFieldType.ETH_TYPE);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        temporarilyPortBlockForArpFlowClass = registrator.register(controllerService);
    }

    private void unregisterTemporarilyPortBlockForArpFlowClass() {
        controllerService.unregisterFlowClass(temporarilyPortBlockForArpFlowClass, pass);
    }

    /**
     * Index 5, the last temporary block class, so 6 higher ids and 34 lower ones. DROP with
     * IN_PORT, ETH_TYPE and IPV4_DST.
     */
    private void registerTemporarilyPortBlockForIcmpFlowClass() {
        String id = "com.beltalio.networkmanager.blockport.temporarily.icmp";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Temporarily disables port when ICMP storm is detected");
        registrator.actions(FlowClass.ActionClass.DROP).fields(OxmBasicFieldType.IN_PORT, OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.IPV4_DST);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        temporarilyPortBlockForIcmpFlowClass = registrator.register(controllerService);
    }

    private void unregisterTemporarilyPortBlockForIcmpFlowClass() {
        controllerService.unregisterFlowClass(temporarilyPortBlockForIcmpFlowClass, pass);
    }

    /**
     * Index 8, so 9 higher ids and 31 lower ones. DROP with IN_PORT, IPV4_DST and ETH_TYPE.
     */
    private void registerPortMulticastDisablingFlowClass() {
        String id = "com.beltalio.networkmanager.blockport.multicast";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Drops multicast packets received by port");
        registrator.actions(FlowClass.ActionClass.DROP).fields(OxmBasicFieldType.IN_PORT, OxmBasicFieldType.IPV4_DST, OxmBasicFieldType.ETH_TYPE);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        portMulticastDisablingFlowClass = registrator.register(controllerService);
    }

    private void unregisterPortMulticastDisablingFlowClass() {
        controllerService.unregisterFlowClass(portMulticastDisablingFlowClass, pass);
    }

    /**
     * Index 9, so 10 higher ids and 30 lower ones. It has the same DROP action and IN_PORT plus
     * ETH_DST fields as the block-port broadcast class two places above, so the two differ only in
     * id, description and rank.
     */
    private void registerPortMacDisablingFlowClass() {
        String id = "com.beltalio.networkmanager.blockport.mac";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Drops packets with specified destination mac received by port");
        registrator.actions(FlowClass.ActionClass.DROP).fields(OxmBasicFieldType.IN_PORT, OxmBasicFieldType.ETH_DST);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        portMacDisablingFlowClass = registrator.register(controllerService);
    }

    private void unregisterPortMacDisablingFlowClass() {
        controllerService.unregisterFlowClass(portMacDisablingFlowClass, pass);
    }


    /**
     * Index 10, so 11 higher ids and 29 lower ones. DROP with ETH_TYPE as the only match field.
     */
    private void registerIp6DropFlowClass() {
        String id = "com.beltalio.networkmanager.ip6drop";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Drops IPv6 packets");
        registrator.actions(FlowClass.ActionClass.DROP).fields(OxmBasicFieldType.ETH_TYPE);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        ip6DropFlowClass = registrator.register(controllerService);
    }

    private void unregisterIp6DropFlowClass() {
        controllerService.unregisterFlowClass(ip6DropFlowClass, pass);
    }

    /**
     * Index 14, so 15 higher ids and 25 lower ones. Two action classes, FORWARD and COPY, with
     * ETH_DST and ETH_TYPE.
     */
    private void registerMacRoutingArpFlowClass() {
        String id = "com.beltalio.networkmanager.macrouting.arp";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs ARP packets to destination mac address and copies them to controller");
        registrator.actions(FlowClass.ActionClass.FORWARD, FlowClass.ActionClass.COPY).fields(OxmBasicFieldType.ETH_DST, OxmBasicFieldType.ETH_TYPE);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        macRoutingArpFlowClass = registrator.register(controllerService);
    }

    private void unregisterMacRoutingArpFlowClass() {
        controllerService.unregisterFlowClass(macRoutingArpFlowClass, pass);
    }

    /**
     * Index 13, one above the mac routing ARP class, so 14 higher ids and 26 lower ones. COPY
     * only, matching UDP_DST, ETH_TYPE and IP_PROTO.
     */
    private void registerDnsFlowClass() {
        String id = "com.beltalio.networkmanager.dns";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs DNS packets to controller");
        registrator.actions(FlowClass.ActionClass.COPY).fields(OxmBasicFieldType.UDP_DST, OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.IP_PROTO);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        dnsFlowClass = registrator.register(controllerService);
    }

    private void unregisterDnsFlowClass() {
        controllerService.unregisterFlowClass(dnsFlowClass, pass);
    }

    /**
     * The result goes to macRoutingDhcpGotoTableFlowClass, which
     * getMacRoutingDhcpGotoTableFlowClass and unregisterMacRoutingDhcpGotoTableFlowClass read.
     * Index 15, so 16 higher ids and 24 lower ones; GOTO with ETH_TYPE, IP_PROTO, UDP_DST and
     * UDP_SRC.
     */
    private void registerDhcpServerClientGotoTableFlowClass() {
        String id = "com.beltalio.networkmanager.dhcp.goto";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs DHCP packets to software table");
        registrator.actions(FlowClass.ActionClass.GOTO).fields(OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.IP_PROTO,
                OxmBasicFieldType.UDP_DST, OxmBasicFieldType.UDP_SRC);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        macRoutingDhcpGotoTableFlowClass = registrator.register(controllerService);
    }

    /**
     * unregisterClasses finds this by its "unregister" prefix, not by any link to the register
     * method, so the names need not match; without that prefix, the class would not be
     * unregistered at shutdown.
     */
    private void unregisterMacRoutingDhcpGotoTableFlowClass() {
        controllerService.unregisterFlowClass(macRoutingDhcpGotoTableFlowClass, pass);
    }

    /**
     * Index 16, directly below the DHCP goto class, with the same four match fields, so 17 higher
     * ids and 23 lower ones. It sets FORWARD and COPY instead of GOTO.
     */
    private void registerDhcpServerClientFlowClass() {
        String id = "com.beltalio.networkmanager.dhcp";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs DHCP packets to destination mac address and copies them to controller");
        registrator.actions(FlowClass.ActionClass.FORWARD, FlowClass.ActionClass.COPY).fields(OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.IP_PROTO,
                OxmBasicFieldType.UDP_DST, OxmBasicFieldType.UDP_SRC);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        dhcpFlowClass = registrator.register(controllerService);
    }

    /**
     * Unregisters dhcpFlowClass, the class stored by registerDhcpServerClientFlowClass; reflection
     * invokes it like the others.
     */
    private void unregisterMacRoutingDhcpFlowClass() {
        controllerService.unregisterFlowClass(dhcpFlowClass, pass);
    }

    /**
     * Index 17, so 18 higher ids and 22 lower ones. GOTO with ETH_TYPE only; the result is stored
     * in arpGotoTableFlowClass.
     */
    private void registerArpGotoTableFlowClass() {
        String id = "com.beltalio.networkmanager.broadcast.arp.goto";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs ARP broadcast packets to software table");
        registrator.actions(FlowClass.ActionClass.GOTO).fields(OxmBasicFieldType.ETH_TYPE);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        arpGotoTableFlowClass = registrator.register(controllerService);
    }

    private void unregisterArpGotoTableFlowClass() {
        controllerService.unregisterFlowClass(arpGotoTableFlowClass, pass);
    }

    /**
     * Index 19, the middle of the list, so 20 higher ids and 20 lower ones. FORWARD with ETH_DST
     * only.
     */
    private void registerMacRoutingFlowClass() {
        String id = "com.beltalio.networkmanager.macrouting";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs packets to destination mac address");
        registrator.actions(FlowClass.ActionClass.FORWARD).fields(OxmBasicFieldType.ETH_DST);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        macRoutingFlowClass = registrator.register(controllerService);
    }

    private void unregisterMacRoutingFlowClass() {
        controllerService.unregisterFlowClass(macRoutingFlowClass, pass);
    }

    /**
     * Index 18, one above mac routing, so 19 higher ids and 21 lower ones. COPY with ETH_TYPE and
     * IPV4_DST.
     */
    private void registerConnectionTestFlowClass() {
        String id = "com.beltalio.networkmanager.connectiontest";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs packets used to test connection to controller");
        registrator.actions(FlowClass.ActionClass.COPY).fields(OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.IPV4_DST);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        connectionTestFlowClass = registrator.register(controllerService);
    }

    private void unregisterConnectionTestFlowClass() {
        controllerService.unregisterFlowClass(connectionTestFlowClass, pass);
    }

    /**
     * Index 20, so 21 higher ids and 19 lower ones. FORWARD and COPY with ETH_TYPE and IN_PORT.
     */
    private void registerBroadcastArpFlowClass() {
        String id = "com.beltalio.networkmanager.broadcast.arp";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs ARP broadcast packets to main tree links and copies them to controller");
        registrator.actions(FlowClass.ActionClass.FORWARD, FlowClass.ActionClass.COPY).fields(OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.IN_PORT);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        broadcastArpFlowClass = registrator.register(controllerService);
    }

    private void unregisterBroadcastArpFlowClass() {
        controllerService.unregisterFlowClass(broadcastArpFlowClass, pass);
    }

    /**
     * Index 21, so 22 higher ids and 18 lower ones. GOTO with five fields: ETH_TYPE, IP_PROTO,
     * IPV4_DST, UDP_DST and UDP_SRC.
     */
    private void registerBroadcastDhcpGotoTableFlowClass() {
        String id = "com.beltalio.networkmanager.broadcast.dhcp.goto";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs DHCP client-server broadcast packets to software table");
        registrator.actions(FlowClass.ActionClass.GOTO).fields(OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.IP_PROTO,
                OxmBasicFieldType.IPV4_DST, OxmBasicFieldType.UDP_DST, OxmBasicFieldType.UDP_SRC);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        broadcastDhcpGotoTableFlowClass = registrator.register(controllerService);
    }

    private void unregisterBroadcastDhcpGotoTableFlowClass() {
        controllerService.unregisterFlowClass(broadcastDhcpGotoTableFlowClass, pass);
    }

    /**
     * Index 22, directly below its goto counterpart, so 23 higher ids and 17 lower ones. FORWARD
     * and COPY with that class's five fields plus IN_PORT, six in all.
     */
    private void registerBroadcastDhcpFlowClass() {
        String id = "com.beltalio.networkmanager.broadcast.dhcp";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs DHCP client-server broadcast packets to main tree links and copies them to controller");
        registrator.actions(FlowClass.ActionClass.FORWARD, FlowClass.ActionClass.COPY).fields(OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.IP_PROTO,
                OxmBasicFieldType.IPV4_DST, OxmBasicFieldType.IN_PORT, OxmBasicFieldType.UDP_DST, OxmBasicFieldType.UDP_SRC);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        broadcastDhcpFlowClass = registrator.register(controllerService);
    }

    private void unregisterBroadcastDhcpFlowClass() {
        controllerService.unregisterFlowClass(broadcastDhcpFlowClass, pass);
    }

    /**
     * Index 23, so 24 higher ids and 16 lower ones. FORWARD with ETH_TYPE, IPV4_DST and IN_PORT.
     */
    private void registerIpBroadcastFlowClass() {
        String id = "com.beltalio.networkmanager.broadcast.ip";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs L3 broadcast packets to main tree links");
        registrator.actions(FlowClass.ActionClass.FORWARD).fields(OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.IPV4_DST, OxmBasicFieldType.IN_PORT);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        ipBroadcastFlowClass = registrator.register(controllerService);
    }

    private void unregisterIpBroadcastFlowClass() {
        controllerService.unregisterFlowClass(ipBroadcastFlowClass, pass);
    }

    /**
     * Index 24, so 25 higher ids and 15 lower ones. Its action and fields match the IP broadcast
     * class one place above exactly, so only rank, id and description tell them apart.
     */
    private void registerMulticastFlowClass() {
        String id = "com.beltalio.networkmanager.multicast";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs multicast packets to main tree links");
        registrator.actions(FlowClass.ActionClass.FORWARD).fields(OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.IPV4_DST, OxmBasicFieldType.IN_PORT);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        multicastFlowClass = registrator.register(controllerService);
    }

    private void unregisterMulticastFlowClass() {
        controllerService.unregisterFlowClass(multicastFlowClass, pass);
    }

    /**
     * Index 25, so 26 higher ids and 14 lower ones. FORWARD with ETH_TYPE and IPV4_DST.
     */
    private void registerIpRoutingFlowClass() {
        String id = "com.beltalio.networkmanager.iprouting";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs packets to destination ip address");
        registrator.actions(FlowClass.ActionClass.FORWARD).fields(OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.IPV4_DST);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        ipRoutingFlowClass = registrator.register(controllerService);
    }

    private void unregisterIpRoutingFlowClass() {
        controllerService.unregisterFlowClass(ipRoutingFlowClass, pass);
    }

    /**
     * Index 12, right after the network programming class, so 13 higher ids and 27 lower ones.
     * DROP with IPV4_SRC and IPV4_DST.
     */
    private void registerHostsIsolationFlowClass() {
        String id = "com.beltalio.networkmanager.hostsisolation";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Isolates networks");
        registrator.actions(FlowClass.ActionClass.DROP).fields(OxmBasicFieldType.IPV4_SRC, OxmBasicFieldType.IPV4_DST);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        hostsIsolationFlowClass = registrator.register(controllerService);
    }

    private void unregisterHostsIsolationFlowClass() {
        controllerService.unregisterFlowClass(hostsIsolationFlowClass, pass);
    }

    /**
     * Index 26, the last entry before the switch goto and table-miss group, so 27 higher ids and
     * 13 lower ones. FORWARD with ETH_DST and IN_PORT.
     */
    private void registerBroadcastFlowClass() {
        String id = "com.beltalio.networkmanager.broadcast";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs L2 broadcast packets to main tree links");
        registrator.actions(FlowClass.ActionClass.FORWARD).fields(OxmBasicFieldType.ETH_DST, OxmBasicFieldType.IN_PORT);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        broadcastFlowClass = registrator.register(controllerService);
    }

    private void unregisterBroadcastFlowClass() {
        controllerService.unregisterFlowClass(broadcastFlowClass, pass);
    }

    /**
     * Index 30, so 31 higher ids and 9 lower ones. GOTO with no match fields.
     */
    private void registerGotoTable200FlowClass() {
        String id = "com.beltalio.networkmanager.goto200";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs all miss table packets to software table");
        registrator.actions(FlowClass.ActionClass.GOTO);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        gotoTable200FlowClass = registrator.register(controllerService);
    }

    private void unregisterGotoTable200FlowClass() {
        controllerService.unregisterFlowClass(gotoTable200FlowClass, pass);
    }

    /**
     * Index 31, so 32 higher ids and 8 lower ones. FORWARD with ETH_TYPE as the only field.
     */
    private void registerTableMissIPv4FlowClass() {
        String id = "com.beltalio.networkmanager.tablemiss.ipv4";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Directs flow misses to controller");
        registrator.actions(FlowClass.ActionClass.FORWARD).fields(OxmBasicFieldType.ETH_TYPE);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        tableMissIPv4FlowClass = registrator.register(controllerService);
    }

    private void unregisterTableMissIPv4FlowClass() {
        controllerService.unregisterFlowClass(tableMissIPv4FlowClass, pass);
    }

    /**
     * Last in classes at index 33, so getHigherIds returns the steal id and all 33 other entries,
     * 34 ids, and getLowerIds returns only the six fixed ids. DROP with no match fields.
     */
    private void registerTableMissFlowClass() {
        String id = "com.beltalio.networkmanager.tablemiss";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Drops flow misses");
        registrator.actions(FlowClass.ActionClass.DROP);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        tableMissFlowClass = registrator.register(controllerService);
    }

    private void unregisterTableMissFlowClass() {
        controllerService.unregisterFlowClass(tableMissFlowClass, pass);
    }

    /**
     * Index 32, so 33 higher ids and 7 lower ones: the tablemiss class plus the six fixed ids.
     * DROP with no match fields.
     */
    private void registerTableMiss200FlowClass() {
        String id = "com.beltalio.networkmanager.tablemiss.200";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Drops flow misses table 200");
        registrator.actions(FlowClass.ActionClass.DROP);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        tableMiss200FlowClass = registrator.register(controllerService);
    }

    private void unregisterTableMiss200FlowClass() {
        controllerService.unregisterFlowClass(tableMiss200FlowClass, pass);
    }

    /**
     * Index 29, stored in tableMiss0FlowClass, so 30 higher ids and 10 lower ones. DROP with no
     * match fields.
     */
    private void registerTableMiss0FlowClass() {
        String id = "com.beltalio.networkmanager.ovswitch.tablemiss";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Drops flow misses table 0");
        registrator.actions(FlowClass.ActionClass.DROP);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        tableMiss0FlowClass = registrator.register(controllerService);
    }

    private void unregisterTableMiss0FlowClass() {
        controllerService.unregisterFlowClass(tableMiss0FlowClass, pass);
    }

    /**
     * Index 11, so 12 higher ids and 28 lower ones. The broadest class here: three action classes,
     * DROP, FORWARD and GOTO, and eight match fields covering Ethernet addresses and type, IPv4
     * addresses, IP protocol and UDP ports.
     */
    private void registerNetworkProgrammingActionFlowClass() {
        String id = "com.beltalio.networkprogramming.action";
        FlowClassRegistrator registrator = new FlowClassRegistrator(id, pass, "Network programming action");
        // The trailing dot continues the chain on the next line, so fields applies to the same
        // builder that actions returned.
        registrator.actions(FlowClass.ActionClass.DROP, FlowClass.ActionClass.FORWARD, FlowClass.ActionClass.GOTO).
                fields(OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.ETH_SRC, OxmBasicFieldType.ETH_DST, OxmBasicFieldType.UDP_SRC, OxmBasicFieldType.UDP_DST,
                        OxmBasicFieldType.IPV4_SRC, OxmBasicFieldType.IPV4_DST, OxmBasicFieldType.IP_PROTO);
        registrator.higherIds(getHigherIds(id));
        registrator.lowerIds(getLowerIds(id));
        networkProgrammingActionFlowClass = registrator.register(controllerService);
    }

    private void unregisterNetworkProgrammingActionFlowClass() {
        controllerService.unregisterFlowClass(networkProgrammingActionFlowClass, pass);
    }

    /**
     * Builds the ids that must take priority over the given id. The bddp steal id always comes
     * first, followed by every entry before the given id in the classes list. If the id is not in
     * the list, indexOf gives -1 and only the steal id is returned. Example: for
     * "com.beltalio.networkmanager.blockport" at index 6, it returns 7 ids, the steal id plus the
     * six entries above it.
     */
    private String[] getHigherIds(String id) {
        List<String> higher = new LinkedList<>();
        // Adding this before the loop means that even the switch lock class at index 0, for which
        // the loop adds nothing, still gets one higher id.
        higher.add("com.hp.sdn.bddp.steal");
        // indexOf is evaluated again on each pass and returns the first equal entry, so the loop
        // stops just before the given id.
        for(int i = 0; i < classes.indexOf(id); ++i) {
            higher.add(classes.get(i));
        }
        Object[] objects = higher.toArray();
        // toArray() without an argument returns Object[]; copyOf with String[].class builds a
        // String[] of the same length, which a plain cast of that array could not give.
        return Arrays.copyOf(objects, objects.length, String[].class);
    }

    /**
     * Builds the ids that rank below the given one: every entry after it in classes, then six
     * fixed controller ids. For the tablemiss.200 id at index 32 it returns 7 ids. A missing id
     * gives -1 from indexOf, so the loop starts at 0 and all 34 entries become lower, 40 ids in
     * all. Each listed id also gets 40 ids across both lists, since the other 33 entries fall in
     * exactly one of them.
     */
    private String[] getLowerIds(String id) {
        List<String> lower = new LinkedList<>();
        for(int i = classes.indexOf(id) + 1; i < classes.size(); ++i) {
            lower.add(classes.get(i));
        }
        // These six come after the list entries, so they rank below every class of this bean; the
        // ip.normal id is the one that getHPIpNormal looks up.
        lower.add("com.hp.sdn.normal");
        lower.add("com.hp.sdn.ip.normal");
        lower.add("com.hp.sdn.macgrp.dst");
        lower.add("com.hp.sdn.arp.copy");
        lower.add("com.hp.sdn.dhcp.copy");
        lower.add("com.hp.sdn.arp.filter");

        // Same Object[] to String[] conversion as at the end of getHigherIds.
        Object[] objects = lower.toArray();
        return Arrays.copyOf(objects, objects.length, String[].class);
    }
}
