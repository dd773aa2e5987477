// Stand-in of the controller SDK type Udp, written from the program's calls.
package com.hp.util.pkt;

import com.hp.util.ip.TcpUdpPort;

public class Udp implements Protocol {
    final TcpUdpPort srcPort;
    final TcpUdpPort dstPort;

    private Udp(Builder b) {
        srcPort = b.srcPort;
        dstPort = b.dstPort;
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.UDP;
    }

    public TcpUdpPort srcPort() {
        return srcPort;
    }

    public TcpUdpPort dstPort() {
        return dstPort;
    }

    @Override
    public String toString() {
        return "UDP: " + srcPort + " -> " + dstPort;
    }

    public static class Builder {
        private TcpUdpPort srcPort = TcpUdpPort.udpPort(0);
        private TcpUdpPort dstPort = TcpUdpPort.udpPort(0);

        public Builder srcPort(TcpUdpPort srcPort) {
            this.srcPort = srcPort;
            return this;
        }

        public Builder dstPort(TcpUdpPort dstPort) {
            this.dstPort = dstPort;
            return this;
        }

        public Udp build() {
            return new Udp(this);
        }
    }
}
