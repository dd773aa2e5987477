// Stand-in of the controller SDK type Tcp, written from the program's calls.
package com.hp.util.pkt;

import com.hp.util.ip.TcpUdpPort;

public class Tcp implements Protocol {
    final TcpUdpPort srcPort;
    final TcpUdpPort dstPort;
    final long seqNum;
    final long ackNum;
    final int flags;
    final int winSize;
    final int urgentPtr;
    final byte[] options;

    private Tcp(Builder b) {
        srcPort = b.srcPort;
        dstPort = b.dstPort;
        seqNum = b.seqNum;
        ackNum = b.ackNum;
        flags = b.flags;
        winSize = b.winSize;
        urgentPtr = b.urgentPtr;
        options = b.options;
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.TCP;
    }

    public TcpUdpPort srcPort() {
        return srcPort;
    }

    public TcpUdpPort dstPort() {
        return dstPort;
    }

    @Override
    public String toString() {
        return "TCP: " + srcPort + " -> " + dstPort + " seq=" + seqNum + " ack=" + ackNum
                + " flags=0x" + Integer.toHexString(flags) + " win=" + winSize;
    }

    public static class Builder {
        private TcpUdpPort srcPort = TcpUdpPort.tcpPort(0);
        private TcpUdpPort dstPort = TcpUdpPort.tcpPort(0);
        private long seqNum;
        private long ackNum;
        private int flags;
        private int winSize;
        private int urgentPtr;
        private byte[] options = new byte[0];

        public Builder srcPort(TcpUdpPort srcPort) {
            this.srcPort = srcPort;
            return this;
        }

        public Builder dstPort(TcpUdpPort dstPort) {
            this.dstPort = dstPort;
            return this;
        }

        public Builder seqNum(long seqNum) {
            this.seqNum = seqNum;
            return this;
        }

        public Builder ackNum(long ackNum) {
            this.ackNum = ackNum;
            return this;
        }

        public Builder flags(int flags) {
            this.flags = flags;
            return this;
        }

        public Builder winSize(int winSize) {
            this.winSize = winSize;
            return this;
        }

        public Builder urgentPtr(int urgentPtr) {
            this.urgentPtr = urgentPtr;
            return this;
        }

        Builder options(byte[] options) {
            this.options = options;
            return this;
        }

        public Tcp build() {
            return new Tcp(this);
        }
    }
}
