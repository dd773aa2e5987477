/*
 * Registers a fixed set of OpenFlow flow classes with the controller when this Spring bean starts,
 * hands them out through getters, and unregisters them when the bean is destroyed. Each register
 * method builds a FlowClassRegistrator from an id, the shared pass value and a description,
 * declares the action classes and match fields the class may use, and places it in a priority
 * ranking by naming the ids that rank above and below it. The FlowClass that comes back is stored
 * in a field that one getter returns and one unregister method later hands back to the controller
 * together with pass. Teardown finds those unregister methods by reflection, so their names carry
 * meaning: any method whose name starts with unregister is swept up automatically.
 */
package com.beltalio.spear.flow.impl;

import static com.hp.of.ctl.prio.FlowClass.ActionClass.COPY;
import static com.hp.of.ctl.prio.FlowClass.ActionClass.DROP;
import static com.hp.of.ctl.prio.FlowClass.ActionClass.FORWARD;
import static com.hp.of.ctl.prio.FlowClass.ActionClass.GOTO;
import static com.hp.of.lib.match.OxmBasicFieldType.ETH_DST;
import static com.hp.of.lib.match.OxmBasicFieldType.ETH_TYPE;
import static com.hp.of.lib.match.OxmBasicFieldType.IN_PORT;
import static com.hp.of.lib.match.OxmBasicFieldType.IPV4_DST;
import static com.hp.of.lib.match.OxmBasicFieldType.IP_PROTO;
import static com.hp.of.lib.match.OxmBasicFieldType.UDP_DST;
import static com.hp.of.lib.match.OxmBasicFieldType.UDP_SRC;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.FlowClassRegistrator;
import com.hp.of.ctl.prio.FlowClass;
import com.beltalio.spear.flow.api.FlowClassProviderService;

import java.lang.reflect.Method;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Carries no scope annotation, so Spring keeps a single instance: it injects controllerService
 * first and then runs postConstruct, which fills every FlowClass field before other beans can use
 * the getters.
 */
@Service
public class FlowClassProviderImpl implements FlowClassProviderService {

    @Autowired
    private ControllerService controllerService;
    /**
     * Passed to each FlowClassRegistrator and again to each unregisterFlowClass call, so
     * registration and removal use the same value for every class in this file.
     */
    private final String pass = "<flow-class-password>";

    /**
     * Each of these sixteen fields is written once by its own register method during postConstruct
     * and read by one getter and one unregister method; none is reassigned afterwards.
     */
    private FlowClass ipRoutingFlowClass;
    private FlowClass macRoutingFlowClass;
    private FlowClass macRoutingArpFlowClass;
    private FlowClass macRoutingDhcpFlowClass;
    private FlowClass broadcastFlowClass;
    private FlowClass ipBroadcastFlowClass;
    private FlowClass multicastFlowClass;
    private FlowClass broadcastArpFlowClass;
    private FlowClass broadcastDhcpFlowClass;
    private FlowClass tableMissFlowClass;
    private FlowClass portDisablingFlowClass;
    private FlowClass ip6DropFlowClass;
    private FlowClass arpGotoTableFlowClass;
    private FlowClass broadcastDhcpGotoTableFlowClass;
    private FlowClass macRoutingDhcpGotoTableFlowClass;
    private FlowClass gotoTable200FlowClass;

    /**
     * Runs once after injection; if any register call throws, the calls after it in
     * registerClasses are skipped and the exception propagates out of bean creation.
     */
    @PostConstruct
    private void postConstruct() {
        registerClasses();
    }

    /**
     * Runs when the Spring context shuts down and delegates to the reflective sweep rather than
     * calling each unregister method by name.
     */
    @PreDestroy
    private void preDestroy() {
        unregisterClasses();
    }

    /**
     * Like every getter here except getHPIpNormal, this returns the cached field without
     * contacting the controller.
     */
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
    public FlowClass getMacRoutingDhcpFlowClass() {
        return macRoutingDhcpFlowClass;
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
    public FlowClass getMacRoutingDhcpGotoTableFlowClass() {
        return macRoutingDhcpGotoTableFlowClass;
    }

    @Override
    public FlowClass getGotoTable200FlowClass() {
        return gotoTable200FlowClass;
    }

    /**
     * Unlike the other getters, this asks the controller by id on every call instead of caching a
     * field; the id is not one this class registers, though every lowerIds list in this file names
     * it.
     */
    @Override
    public FlowClass getHPIpNormal() {
        return controllerService.getFlowClass("com.hp.sdn.ip.normal");
    }

    @Override
    public FlowClass getIp6DropFlowClass() {
        return ip6DropFlowClass;
    }

    /**
     * Call order here does not follow the priority ranking; that ranking is carried only by the
     * higherIds and lowerIds lists. Read from those lists, the order from highest is blockport,
     * ip6drop, macrouting.arp, macrouting.dhcp.goto, macrouting.dhcp, broadcast.arp.goto,
     * macrouting, broadcast.arp, broadcast.dhcp.goto, broadcast.dhcp, broadcast.ip, multicast,
     * iprouting, broadcast, goto200, tablemiss, all beneath com.hp.sdn.bddp.steal and above six
     * other com.hp.sdn ids.
     */
    private void registerClasses() {

        registerArpGotoTableFlowClass();
        registerBroadcastArpFlowClass();
        registerBroadcastDhcpFlowClass();
        registerPortDisablingFlowClass();
        registerTableMissFlowClass();
        registerMacRoutingArpFlowClass();
        registerMacRoutingDhcpGotoTableFlowClass();
        registerMacRoutingDhcpFlowClass();
        registerMacRoutingFlowClass();
        registerIpBroadcastFlowClass();
        registerBroadcastDhcpGotoTableFlowClass();
        registerMulticastFlowClass();
        registerIpRoutingFlowClass();
        registerBroadcastFlowClass();
        registerGotoTable200FlowClass();
        registerIp6DropFlowClass();

    }

    // Calls every unregister* method declared in this class
    private void unregisterClasses() {

        // getDeclaredMethods returns methods in no particular order, so the sixteen unregister
        // methods run in an unspecified order, unlike the fixed sequence in registerClasses.
        for (Method m : this.getClass().getDeclaredMethods()) {
            // Skipping unregisterClasses by name stops it from invoking itself; any other method
            // added later whose name begins with unregister will also be called here with no
            // arguments.
            if (!m.getName().equals("unregisterClasses") && m.getName().startsWith("unregister")) {
                // Required because every unregister method is private; without it invoke throws
                // IllegalAccessException.
                m.setAccessible(true);
                try {
                    // Passes no arguments, so a matching method that takes parameters would throw
                    // IllegalArgumentException and land in the catch below.
                    m.invoke(this);
                } catch (Exception e) {
                    // A failure is printed and the loop moves on to the next method, so one failed
                    // unregistration does not stop the others; exceptions thrown inside the method
                    // arrive wrapped in InvocationTargetException.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Highest-ranked class in this file: only com.hp.sdn.bddp.steal sits above it, and every other
     * id used here, ip6drop included, sits below, so this port-keyed drop ranks above every other
     * class this file registers.
     */
    private void registerPortDisablingFlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.blockport", pass,
                "Drops packets received by port");

        reg.actions(DROP);
        reg.fields(IN_PORT);

        // com.hp.sdn.bddp.steal appears in the higherIds of every class in this file; a new class
        // should keep it there to stay in the same ranking.
        reg.higherIds("com.hp.sdn.bddp.steal");

        // The first six com.hp.sdn ids recur at the head of every lowerIds list in this file, so
        // all sixteen classes rank above them; the remaining ids list this file's own classes that
        // rank lower.
        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter",
                "com.beltalio.networkmanager.tablemiss",
                "com.beltalio.networkmanager.goto200",
                "com.beltalio.networkmanager.broadcast",
                "com.beltalio.networkmanager.iprouting",
                "com.beltalio.networkmanager.multicast",
                "com.beltalio.networkmanager.broadcast.dhcp.goto",
                "com.beltalio.networkmanager.broadcast.ip",
                "com.beltalio.networkmanager.broadcast.dhcp",
                "com.beltalio.networkmanager.broadcast.arp",
                "com.beltalio.networkmanager.broadcast.arp.goto",
                "com.beltalio.networkmanager.macrouting",
                "com.beltalio.networkmanager.macrouting.dhcp",
                "com.beltalio.networkmanager.macrouting.dhcp.goto",
                "com.beltalio.networkmanager.macrouting.arp",
                "com.beltalio.networkmanager.ip6drop");

        // register hands back the FlowClass kept for getPortDisablingFlowClass and for the
        // matching unregister call; the registrator itself is not kept.
        portDisablingFlowClass = reg.register(controllerService);
    }

    /**
     * Found by unregisterClasses through its name prefix; renaming it without that prefix would
     * leave this class registered at shutdown.
     */
    private void unregisterPortDisablingFlowClass() {
        controllerService.unregisterFlowClass(portDisablingFlowClass, pass);
    }

    /**
     * Second in rank, below only bddp.steal and blockport. None of the other classes below it name
     * ip6drop in their higherIds, so its place above them comes from this lowerIds list and from
     * the one in registerPortDisablingFlowClass.
     */
    private void registerIp6DropFlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.ip6drop", pass,
                "Drops IPv6 packets");

        reg.actions(DROP);
        // ETH_TYPE is its only match field, so a rule of this class keys on the EtherType alone,
        // with port and addresses left open.
        reg.fields(ETH_TYPE);

        reg.higherIds("com.hp.sdn.bddp.steal", "com.beltalio.networkmanager.blockport");

        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter",
                "com.beltalio.networkmanager.tablemiss",
                "com.beltalio.networkmanager.goto200",
                "com.beltalio.networkmanager.broadcast",
                "com.beltalio.networkmanager.iprouting",
                "com.beltalio.networkmanager.multicast",
                "com.beltalio.networkmanager.broadcast.dhcp.goto",
                "com.beltalio.networkmanager.broadcast.ip",
                "com.beltalio.networkmanager.broadcast.dhcp",
                "com.beltalio.networkmanager.broadcast.arp",
                "com.beltalio.networkmanager.broadcast.arp.goto",
                "com.beltalio.networkmanager.macrouting",
                "com.beltalio.networkmanager.macrouting.dhcp",
                "com.beltalio.networkmanager.macrouting.dhcp.goto",
                "com.beltalio.networkmanager.macrouting.arp");

        ip6DropFlowClass = reg.register(controllerService);
    }

    private void unregisterIp6DropFlowClass() {
        controllerService.unregisterFlowClass(ip6DropFlowClass, pass);
    }

    /**
     * Forwards and copies at once, matching on destination MAC plus EtherType. It ranks above
     * macrouting, which matches ETH_DST alone, so for a packet that fits rules of both classes the
     * rule that also copies ranks higher.
     */
    private void registerMacRoutingArpFlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.macrouting.arp", pass,
                "Directs ARP packets to destination mac address and copies them to controller");

        reg.actions(FORWARD, COPY);
        reg.fields(ETH_DST, ETH_TYPE);

        reg.higherIds("com.beltalio.networkmanager.blockport", "com.hp.sdn.bddp.steal");

        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter",
                "com.beltalio.networkmanager.tablemiss",
                "com.beltalio.networkmanager.goto200",
                "com.beltalio.networkmanager.broadcast",
                "com.beltalio.networkmanager.iprouting",
                "com.beltalio.networkmanager.multicast",
                "com.beltalio.networkmanager.broadcast.dhcp.goto",
                "com.beltalio.networkmanager.broadcast.ip",
                "com.beltalio.networkmanager.broadcast.dhcp",
                "com.beltalio.networkmanager.broadcast.arp",
                "com.beltalio.networkmanager.broadcast.arp.goto",
                "com.beltalio.networkmanager.macrouting",
                "com.beltalio.networkmanager.macrouting.dhcp",
                "com.beltalio.networkmanager.macrouting.dhcp.goto");

        macRoutingArpFlowClass = reg.register(controllerService);
    }

    private void unregisterMacRoutingArpFlowClass() {
        controllerService.unregisterFlowClass(macRoutingArpFlowClass, pass);
    }

    /**
     * Matches the same fields as macrouting.dhcp except ETH_DST, and ranks directly above it, so
     * where a rule of each class fits one packet the table jump outranks the forward-and-copy
     * rule.
     */
    private void registerMacRoutingDhcpGotoTableFlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.macrouting.dhcp.goto", pass,
                "Directs DHCP packets to software table");

        reg.actions(GOTO);
        reg.fields(ETH_TYPE, IP_PROTO, UDP_DST, UDP_SRC);

        // Its higher neighbours are macrouting.arp, blockport and bddp.steal; macrouting.dhcp, the
        // class it outranks, appears in lowerIds below.
        reg.higherIds("com.beltalio.networkmanager.macrouting.arp", "com.beltalio.networkmanager.blockport",
                "com.hp.sdn.bddp.steal");

        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter",
                "com.beltalio.networkmanager.tablemiss",
                "com.beltalio.networkmanager.goto200",
                "com.beltalio.networkmanager.broadcast",
                "com.beltalio.networkmanager.iprouting",
                "com.beltalio.networkmanager.multicast",
                "com.beltalio.networkmanager.broadcast.dhcp.goto",
                "com.beltalio.networkmanager.broadcast.ip",
                "com.beltalio.networkmanager.broadcast.dhcp",
                "com.beltalio.networkmanager.broadcast.arp",
                "com.beltalio.networkmanager.broadcast.arp.goto",
                "com.beltalio.networkmanager.macrouting",
                "com.beltalio.networkmanager.macrouting.dhcp");

        macRoutingDhcpGotoTableFlowClass = reg.register(controllerService);
    }

    private void unregisterMacRoutingDhcpGotoTableFlowClass() {
        controllerService.unregisterFlowClass(macRoutingDhcpGotoTableFlowClass, pass);
    }

    /**
     * Uses the five fields ETH_DST, ETH_TYPE, IP_PROTO, UDP_DST and UDP_SRC with FORWARD and COPY,
     * and ranks just under macrouting.dhcp.goto and above broadcast.arp.goto.
     */
    private void registerMacRoutingDhcpFlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.macrouting.dhcp", pass,
                "Directs DHCP packets to destination mac address and copies them to controller");

        reg.actions(FORWARD, COPY);
        reg.fields(ETH_DST, ETH_TYPE, IP_PROTO, UDP_DST, UDP_SRC);

        // Each class farther down this file's ranking repeats a longer higherIds list; adding a
        // new class means adding its id to the higherIds or lowerIds of every neighbour it must
        // order against.
        reg.higherIds("com.beltalio.networkmanager.macrouting.dhcp.goto", "com.beltalio.networkmanager.macrouting.arp",
                "com.beltalio.networkmanager.blockport", "com.hp.sdn.bddp.steal");

        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter",
                "com.beltalio.networkmanager.tablemiss",
                "com.beltalio.networkmanager.goto200",
                "com.beltalio.networkmanager.broadcast",
                "com.beltalio.networkmanager.iprouting",
                "com.beltalio.networkmanager.multicast",
                "com.beltalio.networkmanager.broadcast.dhcp.goto",
                "com.beltalio.networkmanager.broadcast.ip",
                "com.beltalio.networkmanager.broadcast.dhcp",
                "com.beltalio.networkmanager.broadcast.arp",
                "com.beltalio.networkmanager.broadcast.arp.goto",
                "com.beltalio.networkmanager.macrouting");

        macRoutingDhcpFlowClass = reg.register(controllerService);
    }

    private void unregisterMacRoutingDhcpFlowClass() {
        controllerService.unregisterFlowClass(macRoutingDhcpFlowClass, pass);
    }

    /**
     * Matches on ETH_TYPE alone and jumps tables. It ranks under the three more specific
     * macrouting classes yet above plain macrouting and broadcast.arp, so those two classes' rules
     * rank lower than a jump keyed only on EtherType.
     */
    private void registerArpGotoTableFlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.broadcast.arp.goto", pass,
                "Directs ARP broadcast packets to software table");

        reg.actions(GOTO);
        reg.fields(ETH_TYPE);

        // The four ids before bddp.steal are exactly the classes that rank between blockport and
        // this one apart from ip6drop.
        reg.higherIds("com.beltalio.networkmanager.macrouting.dhcp", "com.beltalio.networkmanager.macrouting.dhcp.goto",
                "com.beltalio.networkmanager.macrouting.arp", "com.beltalio.networkmanager.blockport",
                "com.hp.sdn.bddp.steal");

        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter",
                "com.beltalio.networkmanager.tablemiss",
                "com.beltalio.networkmanager.goto200",
                "com.beltalio.networkmanager.broadcast",
                "com.beltalio.networkmanager.iprouting",
                "com.beltalio.networkmanager.multicast",
                "com.beltalio.networkmanager.broadcast.dhcp.goto",
                "com.beltalio.networkmanager.broadcast.ip",
                "com.beltalio.networkmanager.broadcast.dhcp",
                "com.beltalio.networkmanager.broadcast.arp",
                "com.beltalio.networkmanager.macrouting");

        arpGotoTableFlowClass = reg.register(controllerService);
    }

    private void unregisterArpGotoTableFlowClass() {
        controllerService.unregisterFlowClass(arpGotoTableFlowClass, pass);
    }

    /**
     * Forwards on destination MAC only, the narrowest field set among the forwarding classes; it
     * ranks seventh from the top, below broadcast.arp.goto and above broadcast.arp.
     */
    private void registerMacRoutingFlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.macrouting", pass,
                "Directs packets to destination mac address");

        reg.actions(FORWARD);
        reg.fields(ETH_DST);

        reg.higherIds("com.beltalio.networkmanager.broadcast.arp.goto", "com.beltalio.networkmanager.macrouting.dhcp",
                "com.beltalio.networkmanager.macrouting.dhcp.goto", "com.beltalio.networkmanager.macrouting.arp",
                "com.beltalio.networkmanager.blockport", "com.hp.sdn.bddp.steal");

        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter",
                "com.beltalio.networkmanager.tablemiss",
                "com.beltalio.networkmanager.goto200",
                "com.beltalio.networkmanager.broadcast",
                "com.beltalio.networkmanager.iprouting",
                "com.beltalio.networkmanager.multicast",
                "com.beltalio.networkmanager.broadcast.dhcp.goto",
                "com.beltalio.networkmanager.broadcast.ip",
                "com.beltalio.networkmanager.broadcast.dhcp",
                "com.beltalio.networkmanager.broadcast.arp");

        macRoutingFlowClass = reg.register(controllerService);
    }

    private void unregisterMacRoutingFlowClass() {
        controllerService.unregisterFlowClass(macRoutingFlowClass, pass);
    }

    /**
     * Pairs ETH_TYPE with IN_PORT so the forwarding can depend on the arrival port, and both
     * forwards and copies.
     */
    private void registerBroadcastArpFlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.broadcast.arp", pass,
                "Directs ARP broadcast packets to main tree links and copies them to controller");

        reg.actions(FORWARD, COPY);
        reg.fields(ETH_TYPE, IN_PORT);

        // Ranks below broadcast.arp.goto, whose only field is ETH_TYPE, and below macrouting; the
        // lowerIds list continues the ranking with the DHCP broadcast classes.
        reg.higherIds("com.beltalio.networkmanager.broadcast.arp.goto", "com.beltalio.networkmanager.macrouting",
                "com.beltalio.networkmanager.macrouting.dhcp", "com.beltalio.networkmanager.macrouting.dhcp.goto",
                "com.beltalio.networkmanager.macrouting.arp", "com.beltalio.networkmanager.blockport",
                "com.hp.sdn.bddp.steal");

        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter",
                "com.beltalio.networkmanager.tablemiss",
                "com.beltalio.networkmanager.goto200",
                "com.beltalio.networkmanager.broadcast",
                "com.beltalio.networkmanager.iprouting",
                "com.beltalio.networkmanager.multicast",
                "com.beltalio.networkmanager.broadcast.dhcp.goto",
                "com.beltalio.networkmanager.broadcast.ip",
                "com.beltalio.networkmanager.broadcast.dhcp");

        broadcastArpFlowClass = reg.register(controllerService);
    }

    private void unregisterBroadcastArpFlowClass() {
        controllerService.unregisterFlowClass(broadcastArpFlowClass, pass);
    }

    /**
     * Jumps tables on ETH_TYPE, IP_PROTO, IPV4_DST, UDP_DST and UDP_SRC. broadcast.dhcp uses these
     * same fields plus IN_PORT and ranks directly below this class.
     */
    private void registerBroadcastDhcpGotoTableFlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.broadcast.dhcp.goto", pass,
                "Directs DHCP client-server broadcast packets to software table");

        reg.actions(GOTO);
        reg.fields(ETH_TYPE, IP_PROTO, IPV4_DST, UDP_DST, UDP_SRC);

        // Its higherIds are the eight classes above it in this file plus bddp.steal, with ip6drop
        // left to its own lowerIds to express.
        reg.higherIds("com.beltalio.networkmanager.broadcast.arp", "com.beltalio.networkmanager.macrouting",
                "com.beltalio.networkmanager.broadcast.arp.goto", "com.beltalio.networkmanager.macrouting.dhcp",
                "com.beltalio.networkmanager.macrouting.dhcp.goto", "com.beltalio.networkmanager.macrouting.arp",
                "com.beltalio.networkmanager.blockport", "com.hp.sdn.bddp.steal");

        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter",
                "com.beltalio.networkmanager.tablemiss",
                "com.beltalio.networkmanager.goto200",
                "com.beltalio.networkmanager.broadcast",
                "com.beltalio.networkmanager.iprouting",
                "com.beltalio.networkmanager.multicast",
                "com.beltalio.networkmanager.broadcast.ip",
                "com.beltalio.networkmanager.broadcast.dhcp");

        broadcastDhcpGotoTableFlowClass = reg.register(controllerService);
    }

    private void unregisterBroadcastDhcpGotoTableFlowClass() {
        controllerService.unregisterFlowClass(broadcastDhcpGotoTableFlowClass, pass);
    }

    /**
     * Six match fields, the most of any class here: ETH_TYPE, IP_PROTO, IPV4_DST, IN_PORT, UDP_DST
     * and UDP_SRC, with FORWARD and COPY.
     */
    private void registerBroadcastDhcpFlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.broadcast.dhcp", pass,
                "Directs DHCP client-server broadcast packets to main tree links and copies them to controller");

        reg.actions(FORWARD, COPY);
        reg.fields(ETH_TYPE, IP_PROTO, IPV4_DST, IN_PORT, UDP_DST, UDP_SRC);

        reg.higherIds("com.beltalio.networkmanager.broadcast.dhcp.goto", "com.beltalio.networkmanager.broadcast.arp",
                "com.beltalio.networkmanager.macrouting", "com.beltalio.networkmanager.broadcast.arp.goto",
                "com.beltalio.networkmanager.macrouting.dhcp", "com.beltalio.networkmanager.macrouting.dhcp.goto",
                "com.beltalio.networkmanager.macrouting.arp", "com.beltalio.networkmanager.blockport",
                "com.hp.sdn.bddp.steal");

        // From here down the lowerIds lists shrink by one or two of this file's ids per class,
        // ending with tablemiss, whose lowerIds hold only the six com.hp.sdn ids.
        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter",
                "com.beltalio.networkmanager.tablemiss",
                "com.beltalio.networkmanager.goto200",
                "com.beltalio.networkmanager.broadcast",
                "com.beltalio.networkmanager.iprouting",
                "com.beltalio.networkmanager.multicast",
                "com.beltalio.networkmanager.broadcast.ip");

        broadcastDhcpFlowClass = reg.register(controllerService);
    }

    private void unregisterBroadcastDhcpFlowClass() {
        controllerService.unregisterFlowClass(broadcastDhcpFlowClass, pass);
    }

    /**
     * Forwards on ETH_TYPE, IPV4_DST and IN_PORT, below every DHCP and ARP class and above
     * multicast.
     */
    private void registerIpBroadcastFlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.broadcast.ip", pass,
                "Directs L3 broadcast packets to main tree links");

        reg.actions(FORWARD);
        reg.fields(ETH_TYPE, IPV4_DST, IN_PORT);

        reg.higherIds("com.beltalio.networkmanager.broadcast.dhcp", "com.beltalio.networkmanager.broadcast.dhcp.goto",
                "com.beltalio.networkmanager.broadcast.arp", "com.beltalio.networkmanager.macrouting",
                "com.beltalio.networkmanager.broadcast.arp.goto", "com.beltalio.networkmanager.macrouting.dhcp",
                "com.beltalio.networkmanager.macrouting.dhcp.goto", "com.beltalio.networkmanager.macrouting.arp",
                "com.beltalio.networkmanager.blockport", "com.hp.sdn.bddp.steal");

        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter",
                "com.beltalio.networkmanager.tablemiss",
                "com.beltalio.networkmanager.goto200",
                "com.beltalio.networkmanager.broadcast",
                "com.beltalio.networkmanager.iprouting",
                "com.beltalio.networkmanager.multicast");

        // Stored for getIpBroadcastFlowClass; registered ahead of multicast in registerClasses,
        // though that order plays no part in ranking.
        ipBroadcastFlowClass = reg.register(controllerService);
    }

    private void unregisterIpBroadcastFlowClass() {
        controllerService.unregisterFlowClass(ipBroadcastFlowClass, pass);
    }

    /**
     * Declares the same action and the same three fields as broadcast.ip; the two classes differ
     * only in id, description and rank, with broadcast.ip ranked directly above this one.
     */
    private void registerMulticastFlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.multicast", pass,
                "Directs multicast packets to main tree links");

        reg.actions(FORWARD);
        reg.fields(ETH_TYPE, IPV4_DST, IN_PORT);

        reg.higherIds("com.beltalio.networkmanager.broadcast.dhcp.goto", "com.beltalio.networkmanager.broadcast.ip",
                "com.beltalio.networkmanager.broadcast.dhcp", "com.beltalio.networkmanager.broadcast.arp",
                "com.beltalio.networkmanager.broadcast.arp.goto", "com.beltalio.networkmanager.macrouting",
                "com.beltalio.networkmanager.macrouting.dhcp", "com.beltalio.networkmanager.macrouting.dhcp.goto",
                "com.beltalio.networkmanager.macrouting.arp", "com.beltalio.networkmanager.blockport",
                "com.hp.sdn.bddp.steal");

        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter",
                "com.beltalio.networkmanager.tablemiss",
                "com.beltalio.networkmanager.goto200",
                "com.beltalio.networkmanager.broadcast",
                "com.beltalio.networkmanager.iprouting");

        multicastFlowClass = reg.register(controllerService);
    }

    private void unregisterMulticastFlowClass() {
        controllerService.unregisterFlowClass(multicastFlowClass, pass);
    }

    /**
     * Drops IN_PORT from the field set that broadcast.ip and multicast use, keeping ETH_TYPE and
     * IPV4_DST, and ranks just below both, so a rule keyed on arrival port in those classes
     * outranks a destination-only rule here.
     */
    private void registerIpRoutingFlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.iprouting", pass,
                "Directs packets to destination ip address");

        reg.actions(FORWARD);
        reg.fields(ETH_TYPE, IPV4_DST);

        // Twelve higher ids: the eleven classes of this file ranked above it apart from ip6drop,
        // plus bddp.steal.
        reg.higherIds("com.beltalio.networkmanager.multicast", "com.beltalio.networkmanager.broadcast.dhcp.goto",
                "com.beltalio.networkmanager.broadcast.ip", "com.beltalio.networkmanager.broadcast.dhcp",
                "com.beltalio.networkmanager.broadcast.arp", "com.beltalio.networkmanager.broadcast.arp.goto",
                "com.beltalio.networkmanager.macrouting", "com.beltalio.networkmanager.macrouting.dhcp",
                "com.beltalio.networkmanager.macrouting.dhcp.goto", "com.beltalio.networkmanager.macrouting.arp",
                "com.beltalio.networkmanager.blockport", "com.hp.sdn.bddp.steal");

        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter",
                "com.beltalio.networkmanager.tablemiss",
                "com.beltalio.networkmanager.goto200",
                "com.beltalio.networkmanager.broadcast");

        ipRoutingFlowClass = reg.register(controllerService);
    }

    private void unregisterIpRoutingFlowClass() {
        controllerService.unregisterFlowClass(ipRoutingFlowClass, pass);
    }

    /**
     * Forwards on ETH_DST and IN_PORT; it ranks below iprouting and above only goto200 and
     * tablemiss among this file's classes.
     */
    private void registerBroadcastFlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.broadcast", pass,
                "Directs L2 broadcast packets to main tree links");

        reg.actions(FORWARD);
        reg.fields(ETH_DST, IN_PORT);

        reg.higherIds("com.beltalio.networkmanager.iprouting", "com.beltalio.networkmanager.multicast",
                "com.beltalio.networkmanager.broadcast.dhcp.goto", "com.beltalio.networkmanager.broadcast.ip",
                "com.beltalio.networkmanager.broadcast.dhcp", "com.beltalio.networkmanager.broadcast.arp",
                "com.beltalio.networkmanager.broadcast.arp.goto", "com.beltalio.networkmanager.macrouting",
                "com.beltalio.networkmanager.macrouting.dhcp", "com.beltalio.networkmanager.macrouting.dhcp.goto",
                "com.beltalio.networkmanager.macrouting.arp", "com.beltalio.networkmanager.blockport",
                "com.hp.sdn.bddp.steal");

        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter",
                "com.beltalio.networkmanager.tablemiss",
                "com.beltalio.networkmanager.goto200");

        broadcastFlowClass = reg.register(controllerService);
    }

    private void unregisterBroadcastFlowClass() {
        controllerService.unregisterFlowClass(broadcastFlowClass, pass);
    }

    /**
     * Unlike every other register method here, this one never calls reg.fields, declaring only the
     * GOTO action; it ranks second lowest, above tablemiss alone.
     */
    private void registerGotoTable200FlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.goto200", pass,
                "Directs all miss table packets to software table");

        reg.actions(GOTO);
        reg.higherIds("com.beltalio.networkmanager.broadcast", "com.beltalio.networkmanager.iprouting",
                "com.beltalio.networkmanager.multicast", "com.beltalio.networkmanager.broadcast.dhcp.goto",
                "com.beltalio.networkmanager.broadcast.ip", "com.beltalio.networkmanager.broadcast.dhcp",
                "com.beltalio.networkmanager.broadcast.arp", "com.beltalio.networkmanager.broadcast.arp.goto",
                "com.beltalio.networkmanager.macrouting", "com.beltalio.networkmanager.macrouting.dhcp",
                "com.beltalio.networkmanager.macrouting.dhcp.goto", "com.beltalio.networkmanager.macrouting.arp",
                "com.beltalio.networkmanager.blockport", "com.hp.sdn.bddp.steal");

        // tablemiss is the only id from this file below it; everything else in this list is one of
        // the six com.hp.sdn ids.
        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter",
                "com.beltalio.networkmanager.tablemiss");

        gotoTable200FlowClass = reg.register(controllerService);
    }

    private void unregisterGotoTable200FlowClass() {
        controllerService.unregisterFlowClass(gotoTable200FlowClass, pass);
    }

    /**
     * Lowest rank among this file's classes: every other class here except ip6drop is named in
     * higherIds, and lowerIds holds only the six com.hp.sdn ids. It declares FORWARD with ETH_TYPE
     * as its single match field.
     */
    private void registerTableMissFlowClass() {
        FlowClassRegistrator reg = new FlowClassRegistrator(
                "com.beltalio.networkmanager.tablemiss", pass,
                "Directs flow misses to controller");

        reg.actions(FORWARD);
        reg.fields(ETH_TYPE);

        reg.higherIds("com.beltalio.networkmanager.goto200", "com.beltalio.networkmanager.broadcast",
                "com.beltalio.networkmanager.iprouting", "com.beltalio.networkmanager.multicast",
                "com.beltalio.networkmanager.broadcast.dhcp.goto", "com.beltalio.networkmanager.broadcast.ip",
                "com.beltalio.networkmanager.broadcast.dhcp", "com.beltalio.networkmanager.broadcast.arp",
                "com.beltalio.networkmanager.broadcast.arp.goto", "com.beltalio.networkmanager.macrouting",
                "com.beltalio.networkmanager.macrouting.dhcp", "com.beltalio.networkmanager.macrouting.dhcp.goto",
                "com.beltalio.networkmanager.macrouting.arp", "com.beltalio.networkmanager.blockport",
                 "com.hp.sdn.bddp.steal");

        reg.lowerIds(
                "com.hp.sdn.normal",
                "com.hp.sdn.ip.normal",
                "com.hp.sdn.macgrp.dst",
                "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy",
                "com.hp.sdn.arp.filter");

        // Registered fifth in registerClasses despite ranking last; the field is read by
        // getTableMissFlowClass and unregisterTableMissFlowClass.
        tableMissFlowClass = reg.register(controllerService);
    }

    private void unregisterTableMissFlowClass() {
        controllerService.unregisterFlowClass(tableMissFlowClass, pass);
    }
}
