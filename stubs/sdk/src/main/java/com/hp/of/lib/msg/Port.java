// Stand-in of the controller SDK type Port, written from the program's calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.util.ip.BigPortNumber;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** A switch port as described by the switch; the constants are the OpenFlow 1.3 reserved port numbers. */
public class Port {
    public static final BigPortNumber TABLE = BigPortNumber.valueOf(0xfffffff9L);
    public static final BigPortNumber NORMAL = BigPortNumber.valueOf(0xfffffffaL);
    public static final BigPortNumber FLOOD = BigPortNumber.valueOf(0xfffffffbL);
    public static final BigPortNumber ALL = BigPortNumber.valueOf(0xfffffffcL);
    public static final BigPortNumber CONTROLLER = BigPortNumber.valueOf(0xfffffffdL);
    public static final BigPortNumber LOCAL = BigPortNumber.valueOf(0xfffffffeL);
    public static final BigPortNumber ANY = BigPortNumber.valueOf(0xffffffffL);
    private static final long MAX_STANDARD = 0xffffff00L;

    private final BigPortNumber portNumber;
    private final String name;
    private final long currentSpeed;
    private final Set<PortState> state;

    /** currentSpeed in kbps, as OpenFlow reports it. */
    public Port(BigPortNumber portNumber, String name, long currentSpeed, Set<PortState> state) {
        this.portNumber = portNumber;
        this.name = name;
        this.currentSpeed = currentSpeed;
        this.state = Collections.unmodifiableSet(state.isEmpty() ? EnumSet.noneOf(PortState.class) : EnumSet.copyOf(state));
    }

    /** True for physical/logical port numbers 1..0xffffff00, false for the reserved ones. */
    public static boolean isStandardPort(BigPortNumber port, ProtocolVersion pv) {
        return port.toLong() >= 1 && port.toLong() <= MAX_STANDARD;
    }

    public BigPortNumber getPortNumber() {
        return portNumber;
    }

    public String getName() {
        return name;
    }

    public long getCurrentSpeed() {
        return currentSpeed;
    }

    public Set<PortState> getState() {
        return state;
    }

    public boolean isLinkUp() {
        return !state.contains(PortState.LINK_DOWN);
    }

    @Override
    public String toString() {
        return "Port " + portNumber + " " + name + " " + state;
    }
}
