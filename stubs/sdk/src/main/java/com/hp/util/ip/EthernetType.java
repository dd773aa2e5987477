// Stand-in of the controller SDK type EthernetType, written from the program's calls.
package com.hp.util.ip;

public final class EthernetType {
    public static final EthernetType IPv4 = new EthernetType(0x0800, "IPv4");
    public static final EthernetType ARP = new EthernetType(0x0806, "ARP");
    public static final EthernetType IPv6 = new EthernetType(0x86dd, "IPv6");

    private final int number;
    private final String name;

    private EthernetType(int number, String name) {
        this.number = number;
        this.name = name;
    }

    /** The constant for a known number, else a new value. */
    public static EthernetType valueOf(int number) {
        for (EthernetType t : new EthernetType[]{IPv4, ARP, IPv6}) {
            if (t.number == number) {
                return t;
            }
        }
        if (number < 0 || number > 0xffff) {
            throw new IllegalArgumentException("Ethernet type out of range: " + number);
        }
        return new EthernetType(number, String.format("0x%04x", number));
    }

    public int getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EthernetType && ((EthernetType) o).number == number;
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
