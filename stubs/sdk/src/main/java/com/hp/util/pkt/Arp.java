// Stand-in of the controller SDK type Arp (Ethernet/IPv4 ARP), written from the program's calls.
package com.hp.util.pkt;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

public class Arp implements Protocol {
    public enum OpCode {
        REQ(1), REPLY(2);

        final int code;

        OpCode(int code) {
            this.code = code;
        }

        static OpCode of(int code) {
            for (OpCode op : values()) {
                if (op.code == code) {
                    return op;
                }
            }
            return null;
        }
    }

    final OpCode opCode;
    final MacAddress senderMacAddr;
    final IpAddress senderIpAddr;
    final MacAddress targetMacAddr;
    final IpAddress targetIpAddr;

    private Arp(Builder b) {
        opCode = b.opCode;
        senderMacAddr = b.senderMacAddr;
        senderIpAddr = b.senderIpAddr;
        targetMacAddr = b.targetMacAddr;
        targetIpAddr = b.targetIpAddr;
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.ARP;
    }

    public OpCode opCode() {
        return opCode;
    }

    public MacAddress senderMacAddr() {
        return senderMacAddr;
    }

    public IpAddress senderIpAddr() {
        return senderIpAddr;
    }

    public IpAddress targetIpAddr() {
        return targetIpAddr;
    }

    @Override
    public String toString() {
        return "ARP: " + opCode + " sender=" + senderMacAddr + "/" + senderIpAddr + " target=" + targetMacAddr + "/" + targetIpAddr;
    }

    public static class Builder {
        private OpCode opCode = OpCode.REQ;
        private MacAddress senderMacAddr = MacAddress.valueOf(new byte[6]);
        private IpAddress senderIpAddr = IpAddress.UNDETERMINED_IPv4;
        private MacAddress targetMacAddr = MacAddress.valueOf(new byte[6]);
        private IpAddress targetIpAddr = IpAddress.UNDETERMINED_IPv4;

        public Builder() {
        }

        public Builder(Arp a) {
            opCode = a.opCode;
            senderMacAddr = a.senderMacAddr;
            senderIpAddr = a.senderIpAddr;
            targetMacAddr = a.targetMacAddr;
            targetIpAddr = a.targetIpAddr;
        }

        public Builder opCode(OpCode opCode) {
            this.opCode = opCode;
            return this;
        }

        public Builder senderMacAddr(MacAddress senderMacAddr) {
            this.senderMacAddr = senderMacAddr;
            return this;
        }

        public Builder senderIpAddr(IpAddress senderIpAddr) {
            this.senderIpAddr = senderIpAddr;
            return this;
        }

        public Builder targetMacAddr(MacAddress targetMacAddr) {
            this.targetMacAddr = targetMacAddr;
            return this;
        }

        public Builder targetIpAddr(IpAddress targetIpAddr) {
            this.targetIpAddr = targetIpAddr;
            return this;
        }

        public Arp build() {
            return new Arp(this);
        }
    }
}
