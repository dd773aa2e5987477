// Stand-in of the controller SDK type IpProtocol, written from the program's calls.
package com.hp.util.ip;

public final class IpProtocol {
    public static final IpProtocol ICMP = new IpProtocol(1, "ICMP");
    public static final IpProtocol TCP = new IpProtocol(6, "TCP");
    public static final IpProtocol UDP = new IpProtocol(17, "UDP");

    private final int number;
    private final String name;

    private IpProtocol(int number, String name) {
        this.number = number;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpProtocol && ((IpProtocol) o).number == number;
    }

    @Override
    public int hashCode() {
        return number;
    }

    @Override
    public String toString() {
        return name;
    }
}
