// Stand-in of the controller SDK type ProtocolId, written from the program's calls.
package com.hp.util.pkt;

public enum ProtocolId {
    ETHERNET, ARP, IP, ICMP, TCP, UDP, DHCP, DNS, UNKNOWN
}
