// Stand-in of the controller SDK type Ip (IPv4 header), written from the program's calls.
package com.hp.util.pkt;

import com.hp.util.ip.IpAddress;

public class Ip implements Protocol {
    final int tos;
    final int ident;
    final int flagsFragOffset;
    final int ttl;
    final int protocol;         // -1: taken from the next layer when encoding
    final IpAddress srcAddr;
    final IpAddress dstAddr;
    final byte[] options;

    private Ip(Builder b) {
        tos = b.tos;
        ident = b.ident;
        flagsFragOffset = b.flagsFragOffset;
        ttl = b.ttl;
        protocol = b.protocol;
        srcAddr = b.srcAddr;
        dstAddr = b.dstAddr;
        options = b.options;
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.IP;
    }

    public IpAddress srcAddr() {
        return srcAddr;
    }

    public IpAddress dstAddr() {
        return dstAddr;
    }

    @Override
    public String toString() {
        return "IP: src=" + srcAddr + " dst=" + dstAddr + " proto=" + protocol + " ttl=" + ttl + " ident=" + ident
                + " tos=" + tos + " flagsFrag=0x" + Integer.toHexString(flagsFragOffset);
    }

    public static class Builder {
        private int tos;
        private int ident;
        private int flagsFragOffset;
        private int ttl = 64;
        private int protocol = -1;
        private IpAddress srcAddr = IpAddress.UNDETERMINED_IPv4;
        private IpAddress dstAddr = IpAddress.UNDETERMINED_IPv4;
        private byte[] options = new byte[0];

        public Builder() {
        }

        public Builder(Ip ip) {
            tos = ip.tos;
            ident = ip.ident;
            flagsFragOffset = ip.flagsFragOffset;
            ttl = ip.ttl;
            protocol = ip.protocol;
            srcAddr = ip.srcAddr;
            dstAddr = ip.dstAddr;
            options = ip.options;
        }

        Builder tos(int tos) {
            this.tos = tos;
            return this;
        }

        Builder ident(int ident) {
            this.ident = ident;
            return this;
        }

        Builder flagsFragOffset(int flagsFragOffset) {
            this.flagsFragOffset = flagsFragOffset;
            return this;
        }

        Builder protocol(int protocol) {
            this.protocol = protocol;
            return this;
        }

        Builder options(byte[] options) {
            this.options = options;
            return this;
        }

        public Builder ttl(int ttl) {
            this.ttl = ttl;
            return this;
        }

        public Builder type(IpType type) {
            this.protocol = type.number();
            return this;
        }

        public Builder srcAddr(IpAddress srcAddr) {
            this.srcAddr = srcAddr;
            return this;
        }

        public Builder dstAddr(IpAddress dstAddr) {
            this.dstAddr = dstAddr;
            return this;
        }

        public Ip build() {
            return new Ip(this);
        }
    }
}
