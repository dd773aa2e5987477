// Stand-in of the controller SDK type Icmp, written from the program's calls.
package com.hp.util.pkt;

public class Icmp implements Protocol {
    final int type;
    final int code;
    final int ident;    // with seqNum: the 4 bytes after the checksum (echo identifier and sequence)
    final int seqNum;
    final byte[] bytes;

    private Icmp(Builder b) {
        type = b.type;
        code = b.code;
        ident = b.ident;
        seqNum = b.seqNum;
        bytes = b.bytes;
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.ICMP;
    }

    public IcmpTypeCode typeCode() {
        return IcmpTypeCode.of(type, code);
    }

    public int ident() {
        return ident;
    }

    public int seqNum() {
        return seqNum;
    }

    @Override
    public String toString() {
        return "ICMP: type=" + type + " code=" + code + " (" + typeCode() + ") ident=" + ident + " seq=" + seqNum
                + " data=" + bytes.length + " bytes";
    }

    public static class Builder {
        private int type = IcmpTypeCode.ECHO_REQ.type;
        private int code = IcmpTypeCode.ECHO_REQ.code;
        private int ident;
        private int seqNum;
        private byte[] bytes = new byte[0];

        public Builder typeCode(IcmpTypeCode typeCode) {
            if (typeCode == IcmpTypeCode.UNKNOWN) {
                throw new IllegalArgumentException("No wire value for " + typeCode);
            }
            return typeCode(typeCode.type, typeCode.code);
        }

        Builder typeCode(int type, int code) {
            this.type = type;
            this.code = code;
            return this;
        }

        public Builder ident(int ident) {
            this.ident = ident;
            return this;
        }

        public Builder seqNum(int seqNum) {
            this.seqNum = seqNum;
            return this;
        }

        public Builder bytes(byte[] bytes) {
            this.bytes = bytes.clone();
            return this;
        }

        public Icmp build() {
            return new Icmp(this);
        }
    }
}
