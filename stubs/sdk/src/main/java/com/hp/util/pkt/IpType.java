// Stand-in of the controller SDK type IpType (protocol carried by IPv4), written from the program's calls.
package com.hp.util.pkt;

public enum IpType {
    ICMP(1), TCP(6), UDP(17);

    private final int number;

    IpType(int number) {
        this.number = number;
    }

    int number() {
        return number;
    }
}
